package com.zeus.core.api.base;

/** Stand-in for the publisher SDK's kinds of checked text. */
public enum ContentType {
    NICKNAME
}
