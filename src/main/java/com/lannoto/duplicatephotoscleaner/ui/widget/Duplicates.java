/*
 * Holds one group of images as three parallel lists of ids, paths and sizes that share each index,
 * and carries the group between Android components as a Parcelable. add appends to all three lists
 * and remove drops the same index from each, so the lists stay the same length. writeToParcel
 * writes the lists in the order ids, paths, sizes, and the Parcel constructor reads them back in
 * that same order.
 */
package com.lannoto.duplicatephotoscleaner.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Duplicates implements Parcelable {
    private ArrayList<Integer> mDuplicates;
    private ArrayList<String> mPaths;
    private ArrayList<Long> mSizes;

    public Duplicates() {
        mDuplicates = new ArrayList<>();
        mSizes = new ArrayList<>();
        mPaths = new ArrayList<>();
    }

    public void add(Integer id, String path, long size) {
        mDuplicates.add(id);
        mPaths.add(path);
        mSizes.add(size);
    }

    public void remove(int id) {
        // The int id is boxed for indexOf, so it matches by value, while the remove calls below
        // use the int overload and remove by position; the id must be present, since an absent one
        // gives -1.
        int position = mDuplicates.indexOf(id);
        mDuplicates.remove(position);
        mPaths.remove(position);
        mSizes.remove(position);
    }

    public int getSize() {
        return mDuplicates.size();
    }

    /**
     * Returns the internal list itself, so changes made through it do not touch the paths or sizes
     * lists.
     */
    public ArrayList<Integer> getImagesIdsList() {
        return mDuplicates;
    }

    public int[] getImagesIds() {
        int[] imagesIds = new int[mDuplicates.size()];
        for (int i = 0; i < mDuplicates.size(); i++) {
            imagesIds[i] = mDuplicates.get(i);
        }

        return imagesIds;
    }

    public ArrayList<String> getPaths() {
        return mPaths;
    }

    public long getTotalSize() {
        long totalSize = 0;
        for (int i = 0; i < mSizes.size(); i++) {
            totalSize += mSizes.get(i);
        }

        return totalSize;
    }

    /**
     * Sums every size except the last entry, e.g. sizes 3, 5 and 2 give 8; with zero or one entry
     * the loop never runs and the result is 0.
     */
    public long getSaveSize() {
        long totalSize = 0;
        for (int i = 0; i < mSizes.size()-1; i++) {
            totalSize += mSizes.get(i);
        }

        return totalSize;
    }


    public String toString() {
        return mDuplicates.toString();
    }

    /**
     * Must read in the same order as writeToParcel writes.
     */
    public Duplicates(Parcel in){
        mDuplicates = in.readArrayList(Integer.class.getClassLoader());
        mPaths = in.readArrayList(String.class.getClassLoader());
        mSizes = in.readArrayList(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mDuplicates);
        dest.writeList(mPaths);
        dest.writeList(mSizes);
    }

    public static final Parcelable.Creator<Duplicates> CREATOR = new Parcelable.Creator<Duplicates>() {
        @Override
        public Duplicates createFromParcel(Parcel in) {
            return new Duplicates(in);
        }

        @Override
        public Duplicates[] newArray(int size) {
            return new Duplicates[size];
        }
    };
}
