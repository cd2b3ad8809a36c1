package com.appyet.view.observablescrollview;

/** Which way a drag moved the content: UP when the finger went up (the list goes on down). */
public enum ScrollState { STOP, UP, DOWN }
