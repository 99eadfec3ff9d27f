/*
 * Declares no members, so its instances carry neither state nor behaviour.
 */
package com.fh.util;

public class ProtocolCallback {
}
