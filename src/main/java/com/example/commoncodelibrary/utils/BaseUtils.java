/*
 * Empty abstract class with no members or behaviour of its own.
 */
package com.example.commoncodelibrary.utils;

public abstract class BaseUtils {
}
