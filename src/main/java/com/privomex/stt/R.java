package com.privomex.stt;

public final class R {
    private R() {}
}
