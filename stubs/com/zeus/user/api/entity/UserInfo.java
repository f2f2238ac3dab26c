package com.zeus.user.api.entity;

/** Stand-in for the publisher SDK's signed-in user; the stand-in signs nobody in. */
public class UserInfo {
}
