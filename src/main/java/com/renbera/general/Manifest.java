package com.renbera.general;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    /**
     * Name of the permission string that guards cloud-to-device messages for this app package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.renbera.exampleapp_1034.permission.C2D_MESSAGE";
    }
}
