/*
 * Supplies banner entries. getAdsList picks Android entries from a fixed catalogue by list
 * position, in the caller's order, and then appends a premium entry that carries the caller's id
 * and empty store links. getWindowsAds returns a fixed list of three entries.
 */
package com.example.commoncodelibrary.utils;

import com.example.commoncodelibrary.R;
import com.example.commoncodelibrary.model.AndroidAds;
import com.example.commoncodelibrary.model.WindowsAds;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class AdsRepository {
    public final static AdsRepository INSTANCE = new AdsRepository();

    private AdsRepository() {

    }


    /**
     * Fixed catalogue of eight entries at positions 0 to 7, each with a market: deep link, a web
     * store link and a banner drawable. The first int is not unique (1 appears three times), so
     * entries are selected by list position and not by that value.
     */
    private final List<AndroidAds> getAndroidAds() {
        return CollectionsKt.listOf(new AndroidAds[]{new AndroidAds(1, "Medical Reminder", "market://details?id=com.medical_reminder", "https://play.google.com/store/apps/details?id=com.medical_reminder", R.drawable.ic_banner_medical_reminder), new AndroidAds(2, "Senior Safety Phone", "market://details?id=com.senior_safety_phone", "https://play.google.com/store/apps/details?id=com.senior_safety_phone", R.drawable.ic_banner_senior_safety_phone), new AndroidAds(3, "Vision Enhancer", "market://details?id=com.vision_enhancer", "https://play.google.com/store/apps/details?id=com.vision_enhancer", R.drawable.ic_banner_vision_enhancer), new AndroidAds(1, "Call For Help", "market://details?id=com.call_for_help", "https://play.google.com/store/apps/details?id=com.call_for_help", R.drawable.ic_banner_call_for_help), new AndroidAds(1, "IP Camera Monitor", "market://details?id=com.ip_camera_monitor", "https://play.google.com/store/apps/details?id=com.ip_camera_monitor", R.drawable.ic_banner_ip_camera_monitor), new AndroidAds(5, "Mobile To PC File Transfer", "market://details?id=com.example.pctomobiletransfer", "https://play.google.com/store/apps/details?id=com.example.pctomobiletransfer", R.drawable.ic_banner_pc_to_mob_transfer), new AndroidAds(7, "Screen Cast", "market://details?id=com.screencast", "https://play.google.com/store/apps/details?id=com.screencast", R.drawable.ic_banner_screen_cast), new AndroidAds(2, "IP Phone Camera", "market://details?id=com.galdara", "https://play.google.com/store/apps/details?id=com.galdara", R.drawable.ic_banner_ip_phone_camera)});
    }

    /**
     * An index outside 0 to 7 throws IndexOutOfBoundsException, a duplicate index repeats an
     * entry, and an empty list yields only the premium entry. For example, indexes [2, 0] with
     * premiumAdId 9 give the third catalogue entry, then the first, then a premium entry with id
     * 9: three items.
     */
    public final List<AndroidAds> getAdsList(final int premiumAdId, final ArrayList<Integer> androidAdIndexes) {
        // For an ArrayList, collectionSizeOrDefault returns its size, so the capacity matches the
        // number of picks; 10 applies only to an Iterable that is not a Collection.
        Collection<AndroidAds> selectedAds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(androidAdIndexes, 10));
        Iterator<Integer> iterator = androidAdIndexes.iterator();

        while(iterator.hasNext()) {
            int index = iterator.next().intValue();
            selectedAds.add(INSTANCE.getAndroidAds().get(index));
        }

        // The entries are copied into a mutable list so the premium entry can be appended; it is
        // always the last item.
        List<AndroidAds> list = CollectionsKt.toMutableList(selectedAds);
        list.add(new AndroidAds(premiumAdId, "Premium", "", "", R.drawable.ic_banner_premium));
        return list;
    }

    /**
     * Built anew on each call; all three entries carry the same literal third argument.
     */
    public final List<WindowsAds> getWindowsAds() {
        return CollectionsKt.listOf(new WindowsAds[]{new WindowsAds(1, "SMP", "this", R.drawable.ic_banner_smp), new WindowsAds(2, "AFM", "this", R.drawable.ic_banner_afm), new WindowsAds(3, "MSRP", "this", R.drawable.ic_banner_msrp)});
    }
}
