// Stand-in for the JieLi stream SDK's reply bean (stubs/, written for this project, not the vendor's
// code): one reply or notice from the standard camera board, its command number and its parameters.
package com.jieli.lib.stream.beans;

import java.io.Serializable;

public class StateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String type;
    private final String cmdNumber;
    private final String[] param;

    public StateInfo(String type, String cmdNumber, String[] param) {
        this.type = type;
        this.cmdNumber = cmdNumber;
        this.param = param;
    }

    /** "1" camera commands, "3" flight commands. */
    public String getType() {
        return type;
    }

    public String getCmdNumber() {
        return cmdNumber;
    }

    public String[] getParam() {
        return param;
    }
}
