// Stand-in for the JieLi stream SDK's common marker interface (stubs/, written for this project, not the
// vendor's code). It declares nothing: the activities that implement it use no member of it.
package com.jieli.lib.stream.util;

public interface ICommon {
}
