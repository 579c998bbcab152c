/*
 * Single callback that receives the integer position of a selected item.
 */
package com.example.commoncodelibrary.interfaces;

public interface SelectionListener {
    void onItemSelected(int position);
}
