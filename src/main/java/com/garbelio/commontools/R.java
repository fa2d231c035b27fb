package com.garbelio.commontools;

public final class R {
}
