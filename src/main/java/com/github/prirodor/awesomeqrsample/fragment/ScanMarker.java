package com.github.prirodor.awesomeqrsample.fragment;

/**
 * Empty marker interface. MainActivity hands its options items to a current fragment that
 * implements it.
 */
public interface ScanMarker {}
