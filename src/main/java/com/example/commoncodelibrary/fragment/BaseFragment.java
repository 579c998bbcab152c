/*
 * Empty abstract class; it declares no members and extends only Object.
 */
package com.example.commoncodelibrary.fragment;

public abstract class BaseFragment {
}
