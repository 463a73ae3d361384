/*
 * Finds BIOS files for emulated systems and copies them into a per-system folder under the app's
 * internal files directory. getSystemDir normalizes the system name, creates retro_system/<name>
 * and calls copyBiosFiles. copyBiosFiles gathers candidate source folders, drops duplicate paths
 * and runs copyMatchingFiles on each with the PS1 or GBA name list. getBiosWarning goes through
 * getSystemDir, so asking for a warning also triggers the copy. Only "ps1" and "gba" have name
 * lists; any other system gets an empty folder.
 */
package com.vellenix.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BiosManager {
    public static final BiosManager INSTANCE = new BiosManager();
    /**
     * Every name here is tried in each source folder, and getBiosWarning accepts any one of them
     * as a real BIOS.
     */
    private static final List<String> ps1BiosFiles = CollectionsKt.listOf(new String[]{"PSXONPSP660.bin", "scph101.bin", "scph7001.bin", "scph5501.bin", "scph1001.bin"});
    private static final List<String> gbaBiosFiles = CollectionsKt.listOf("gba_bios.bin");

    private BiosManager() {
    }

    // Copies each named BIOS file found in source into target, unless a copy of the same size already exists.
    private final void copyMatchingFiles(File source, File target, List<String> targetNames) {
        // A missing folder or a plain file ends here, before the target is created.
        if (!source.isDirectory()) {
            return;
        }
        target.mkdirs();
        Object listResult;
        // A null listing and any exception both end up as an empty list, so an unreadable folder
        // just yields no matches.
        try {
            File[] fileArr = source.listFiles();
            List list;
            if (fileArr != null) {
                list = ArraysKt.toList(fileArr);
            } else {
                list = null;
            }
            listResult = list == null ? CollectionsKt.emptyList() : list;
        } catch (Throwable e) {
            listResult = ResultKt.createFailure(e);
        }
        List emptyList = CollectionsKt.emptyList();
        Iterable<File> iterable = (List<File>) (listResult instanceof Result.Failure ? emptyList : listResult);
        // For each wanted name, the first non-empty file whose name matches ignoring case is used.
        // For example, a source file "SCPH1001.BIN" matches and is written to the target as
        // "scph1001.bin", because the destination uses the list's spelling.
        for (String name : targetNames) {
            Iterator<File> it = iterable.iterator();
            File match = null;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                File candidate = it.next();
                if (candidate.isFile() && StringsKt.equals(candidate.getName(), name, true) && candidate.length() > 0) {
                    match = candidate;
                    break;
                }
            }
            File biosFile = match;
            if (biosFile != null) {
                File destFile = new File(target, name);
                // Only the size is compared, so an existing copy of the same length is kept even
                // if its content differs.
                if (!destFile.isFile() || destFile.length() != biosFile.length()) {
                    try {
                        // Overwrites the destination with an 8192-byte buffer; a failed copy is
                        // ignored, so the remaining names are still tried.
                        FilesKt.copyTo(biosFile, destFile, true, 8192);
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Source folders are searched in this order: the BIOS folder from getBiosDir, files/BIOS, and
     * two folders under the public Downloads directory.
     */
    private final void copyBiosFiles(Context context, String system, File systemDir) {
        ArrayList searchDirs = new ArrayList();
        searchDirs.add(getBiosDir(context));
        searchDirs.add(new File(context.getFilesDir(), "BIOS"));
        // If the public Downloads lookup throws, those two folders are left out and the others are
        // still searched.
        try {
            File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            searchDirs.add(new File(publicDirectory, "TheFullTV/BIOS"));
            searchDirs.add(new File(publicDirectory, "THEFULL/BIOS"));
        } catch (Throwable e) {
        }
        if (Intrinsics.areEqual(system, "ps1")) {
            // Duplicates are removed by absolute path. When getBiosDir falls back to the internal
            // files directory, its folder is the same as files/BIOS, so that folder is searched
            // only once.
            HashSet seen = new HashSet();
            ArrayList uniqueDirs = new ArrayList();
            // Folders are processed in order, so if two folders hold the same name at different
            // sizes, the later one's copy is what remains.
            for (Object dir : searchDirs) {
                if (seen.add(((File) dir).getAbsolutePath())) {
                    uniqueDirs.add(dir);
                }
            }
            Iterator it = uniqueDirs.iterator();
            while (it.hasNext()) {
                INSTANCE.copyMatchingFiles((File) it.next(), systemDir, ps1BiosFiles);
            }
            return;
        }
        // Any system other than "ps1" or "gba" falls through without copying.
        if (Intrinsics.areEqual(system, "gba")) {
            HashSet seen2 = new HashSet();
            ArrayList uniqueDirs2 = new ArrayList();
            for (Object dir : searchDirs) {
                if (seen2.add(((File) dir).getAbsolutePath())) {
                    uniqueDirs2.add(dir);
                }
            }
            Iterator iterator = uniqueDirs2.iterator();
            while (iterator.hasNext()) {
                INSTANCE.copyMatchingFiles((File) iterator.next(), systemDir, gbaBiosFiles);
            }
        }
    }

    /**
     * Uses PlatformUtils with the raw name as its fallback; if that comes back blank, the name is
     * trimmed and lowercased with Locale.ROOT, e.g. " PS1 " becomes "ps1".
     */
    private final String normalizeSystemName(String system) {
        String normalized = PlatformUtils.INSTANCE.normalizePlatform(system, system);
        if (StringsKt.isBlank(normalized)) {
            normalized = StringsKt.trim(system).toString().toLowerCase(Locale.ROOT);
        }
        return normalized;
    }

    // Returns a hint when PS1 has no real BIOS (larger than 256 KiB) and falls back to HLE, otherwise null.
    public final String getBiosWarning(Context context, String system, File systemDir) {
        String normalized = normalizeSystemName(system);
        // Resolving the directory creates it and runs the BIOS copy, so the check below sees
        // freshly copied files.
        File resolvedDir = getSystemDir(context, normalized);
        if (Intrinsics.areEqual(normalized, "ps1")) {
            List<String> list = ps1BiosFiles;
            // The flag starts true because the list is a Collection, and it turns false at the
            // first name that qualifies.
            boolean missing = list instanceof Collection;
            if (!missing || !list.isEmpty()) {
                Iterator<String> it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String name = it.next();
                    // A file must be strictly larger than 262144 bytes (256 KiB); a file of
                    // exactly that size does not count.
                    if (new File(resolvedDir, name).isFile() && new File(resolvedDir, name).length() > 262144) {
                        missing = false;
                        break;
                    }
                }
            }
            if (missing) {
                // The hint points the user to getBiosDir, which copyBiosFiles searches first.
                return "PS1 está usando BIOS HLE. Para melhor compatibilidade, você pode colocar uma BIOS própria compatível em " + getBiosDir(context).getAbsolutePath() + ".";
            }
        }
        return null;
    }

    /**
     * The copy check runs on every call, so files added to a source folder are picked up the next
     * time this is called.
     */
    public final File getSystemDir(Context context, String system) {
        String normalized = normalizeSystemName(system);
        File file = new File(context.getFilesDir(), "retro_system/" + normalized);
        file.mkdirs();
        copyBiosFiles(context, normalized, file);
        return file;
    }

    /**
     * Uses the app-specific Downloads folder on external storage, or the internal files directory
     * when that returns null, and always creates a BIOS subfolder inside it.
     */
    public final File getBiosDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (externalFilesDir == null) {
            externalFilesDir = context.getFilesDir();
        }
        File file = new File(externalFilesDir, "BIOS");
        file.mkdirs();
        return file;
    }
}
