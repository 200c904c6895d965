package com.github.prirodor.awesomeqrsample.fragment;

/**
 * Empty marker interface. ScanFragment implements it.
 */
public interface ScanMarker {}
