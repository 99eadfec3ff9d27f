package com.fh.hdutil;

/**
 * Marker for the HD screens. It must declare no WIFI_SERVICE or MODE_PRIVATE field, or the names
 * the activities inherit from Context become ambiguous.
 */
public interface IConstant {
}
