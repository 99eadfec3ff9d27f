// Stand-in for the JieLi stream SDK's player exception (stubs/, written for this project, not the
// vendor's code).
package com.jieli.lib.stream.tools;

public class AVPlayerException extends Exception {
    public AVPlayerException(String message) {
        super(message);
    }
}
