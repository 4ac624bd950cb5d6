package com.aldevex;

/** Resource ids the code reads by these names. */
public final class IntegerIds {
}
