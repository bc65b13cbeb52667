/*
 * True only when storage is mounted read-write; read-only media reports another state and gives
 * false.
 */
package com.velreza.ulartangga;

import android.os.Environment;

public class StorageUtils
{
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
