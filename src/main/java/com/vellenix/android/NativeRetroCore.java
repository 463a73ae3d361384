/*
 * Finds native core libraries and exposes the JNI entry points of the bridge library. A static
 * initializer tries once to load the bridge and records whether it worked and any error text. When
 * that load failed, availableCorePaths, corePath and coreAvailable report nothing, and
 * coreMissingMessage reports the load error instead. Core lookups use two sources: .so files in
 * the app's native library directory, matched against a fixed list of names for each system, and
 * cores that CoreCatalog reports as downloaded. Most native methods take the long handle returned
 * by nativeCreate, which the surface views store and pass back.
 */
package com.vellenix.android;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class NativeRetroCore {

    public static final NativeRetroCore INSTANCE = new NativeRetroCore();

    /**
     * Final and set only in the static block, so a failed load is not retried while this class
     * stays loaded.
     */
    private static final boolean bridgeLoaded;

    /**
     * Holds the Throwable's message, or its simple class name when the message is null, and stays
     * empty when the load succeeded.
     */
    private static String bridgeError;

    // -----------------------------------------------------------------------
    //  Blocos de inicialização
    // -----------------------------------------------------------------------
    static {
        String error = "";
        boolean loaded = false;
        try {
            // Catching Throwable rather than Exception lets an UnsatisfiedLinkError be recorded
            // here instead of failing class initialization.
            System.loadLibrary("native_retro_bridge");
            loaded = true;
        } catch (Throwable th) {
            String message = th.getMessage();
            if (message == null) {
                message = th.getClass().getSimpleName();
            }
            error = message;
        }
        bridgeError = error;
        bridgeLoaded = loaded;
    }

    private NativeRetroCore() {
    }

    // -----------------------------------------------------------------------
    //  availableCoreFiles
    // -----------------------------------------------------------------------
    public final List<String> availableCoreFiles(Context context) {
        // Returns bare file names, not paths, and does not check whether the bridge loaded.
        // Bundled names come first and downloaded ones follow. toSet keeps first-seen order, so a
        // name found in both places appears once, in its bundled position: bundled [a.so, b.so]
        // plus downloaded [b.so, c.so] gives [a.so, b.so, c.so].
        List<String> staticNames;
        boolean blank;
        String libDir = nativeLibraryDir(context);
        blank = StringsKt.isBlank(libDir);
        if (!blank) {
            File dir = new File(libDir);
            // listFiles returns null when the directory is missing or unreadable, and that case
            // becomes an empty list below.
            File[] listed = dir.listFiles();
            staticNames = null;
            if (listed != null) {
                List<File> arrayList = new ArrayList<>();
                int i = 0;
                int length = listed.length;
                while (i < length) {
                    File candidate = listed[i];
                    i = i + 1;
                    if (candidate.isFile()) {
                        String name = candidate.getName();
                        // The suffix test ignores case, and directories were already skipped by
                        // the isFile check.
                        if (StringsKt.endsWith(name, ".so", true)) {
                            arrayList.add(candidate);
                        }
                    }
                }
                Iterable<File> grouped = arrayList;
                List<String> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(grouped, 10));
                for (File file : grouped) {
                    collection.add(file.getName());
                }
                staticNames = collection;
            }
            if (staticNames == null) {
                staticNames = CollectionsKt.emptyList();
            }
        } else {
            staticNames = CollectionsKt.emptyList();
        }

        Iterable downloadedFiles = CoreCatalog.INSTANCE.downloadedCoreFiles(context);
        List<String> downloadedNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(downloadedFiles, 10));
        for (Object file : downloadedFiles) {
            File f = (File) file;
            downloadedNames.add(f.getName());
        }

        List<String> merged = CollectionsKt.plus(staticNames, downloadedNames);
        Set<String> distinct = CollectionsKt.toSet(merged);
        return CollectionsKt.toList(distinct);
    }

    // -----------------------------------------------------------------------
    //  availableCorePaths
    // -----------------------------------------------------------------------
    public final List<String> availableCorePaths(Context context, String coreName) {
        // The list order is the priority order: corePath takes the first entry, so a downloaded
        // core always comes before a bundled one.
        boolean blank;
        String libDir;
        if (!bridgeLoaded) {
            return CollectionsKt.emptyList();
        }

        ArrayList<String> result = new ArrayList<>();

        // 1) Core baixado (prioridade máxima)
        File downloaded = CoreCatalog.INSTANCE.findDownloadedCore(context, coreName);
        if (downloaded != null) {
            String absPath = downloaded.getAbsolutePath();
            if (absPath != null) {
                result.add(absPath);
            }
        }

        // 2) Cores empacotados no APK
        libDir = nativeLibraryDir(context);
        blank = StringsKt.isBlank(libDir);
        if (!blank) {
            List<String> candidateList = coreFileCandidates(libDir, coreName);
            for (String item : candidateList) {
                File candidate = new File(item);
                // Bundled candidates must be regular, non-empty files. The contains check compares
                // exact path strings, so it drops only a repeated candidate or one equal to the
                // downloaded absolute path.
                if (candidate.isFile() && candidate.length() > 0L && !result.contains(item)) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    public final boolean bridgeAvailable() {
        return bridgeLoaded;
    }

    public final String bridgeLoadError() {
        return bridgeError;
    }

    // -----------------------------------------------------------------------
    //  coreAvailable
    // -----------------------------------------------------------------------
    public final boolean coreAvailable(Context context, String coreName) {
        // Checks bundled candidates before asking CoreCatalog, which is the reverse of the order
        // in availableCorePaths. Here a candidate only has to exist with nonzero length; it need
        // not be a regular file.
        boolean isLoaded;
        String libDir;
        List<String> candidates;
        boolean blank;
        isLoaded = bridgeLoaded;
        if (!isLoaded) {
            return false;
        }

        libDir = nativeLibraryDir(context);
        blank = StringsKt.isBlank(libDir);
        if (!blank) {
            candidates = coreFileCandidates(libDir, coreName);
            for (String item : candidates) {
                File candidate = new File(item);
                if (candidate.exists()) {
                    if (candidate.length() > 0L) {
                        return true;
                    }
                }
            }
        }

        File downloaded = CoreCatalog.INSTANCE.findDownloadedCore(context, coreName);
        return downloaded != null;
    }

    // -----------------------------------------------------------------------
    //  coreFileCandidates
    // -----------------------------------------------------------------------
    public final List<String> coreFileCandidates(String libDir, String coreName) {
        // Lower-casing with Locale.ROOT keeps matching independent of the device locale, so "GBA"
        // and "Gba" both select the gba list. Unknown names give an empty list, so no bundled core
        // is ever found for them.
        String key = coreName.toLowerCase(Locale.ROOT);
        switch (key) {
            case "gba":
                return CollectionsKt.listOf(new String[]{libDir + "/libmgba_libretro_android.so",
                        libDir + "/lib_retrovendor170245.so", libDir + "/lib_retrovendor669579.so"});
            case "ps1":
                return CollectionsKt.listOf(new String[]{libDir + "/libpcsx_rearmed_libretro_android.so",
                        libDir + "/lib_retrovendor177040.so", libDir + "/lib_retrovendor189479.so",
                        libDir + "/lib_retrovendor959552.so"});
            case "snes":
                return CollectionsKt.listOf(new String[]{libDir + "/libsnes9x2005_plus_libretro_android.so",
                        libDir + "/lib_retrovendor612889.so", libDir + "/lib_retrovendor457984.so",
                        libDir + "/lib_retrovendor856465.so"});
            case "megadrive":
                return CollectionsKt.listOf(new String[]{libDir + "/libgenesis_plus_gx_libretro_android.so",
                        libDir + "/libpicodrive_libretro_android.so", libDir + "/lib_retrovendor563119.so",
                        libDir + "/lib_retrovendor742613.so", libDir + "/lib_retrovendor318971.so"});
            default:
                return CollectionsKt.emptyList();
        }
    }

    // -----------------------------------------------------------------------
    //  coreMissingMessage
    // -----------------------------------------------------------------------
    public final String coreMissingMessage(Context context, String coreName) {
        // Builds the user-facing text. If the bridge failed, it gives the ABI list and the load
        // error. Otherwise it lists the expected file names and adds a download hint for systems
        // CoreCatalog can fetch. The variable abi holds the error text in the first branch and the
        // hint in the second.
        String abi;
        String candidates;
        boolean officialCore;
        boolean blank;
        if (!bridgeLoaded) {
            String loadError = bridgeError;
            blank = StringsKt.isBlank(loadError);
            abi = "n\u00e3o informado";
            if (!blank) {
                abi = loadError;
            }
            return "Motor nativo n\u00e3o carregou para ABI " + currentAbiLabel() + ". Erro: " + abi;
        }

        List<String> paths = coreFileCandidates(nativeLibraryDir(context), coreName);
        // A limit of -1 means no truncation, and FileNameMapper cuts each path down to its file
        // name, so a gba request shows three comma-separated names.
        candidates = CollectionsKt.joinToString(paths, ", ", "", "", -1, "...", FileNameMapper.INSTANCE);
        officialCore = CoreCatalog.INSTANCE.hasOfficialCore(coreName);
        if (officialCore) {
            String name = CoreCatalog.INSTANCE.officialCoreName(coreName);
            abi = " O app pode baixar automaticamente " + name + " oficial do Libretro.";
        } else {
            abi = "";
        }
        blank = StringsKt.isBlank(candidates);
        // An unknown system gives no candidates and an empty join, which is replaced here so the
        // expected-files part is never blank.
        if (blank) {
            candidates = "core oficial Libretro";
        }
        return "Core " + coreName + " n\u00e3o encontrado para ABI " + currentAbiLabel()
                + ". Esperado: " + candidates + '.' + abi;
    }

    // -----------------------------------------------------------------------
    //  corePath
    // -----------------------------------------------------------------------
    public final String corePath(Context context, String coreName) {
        // An empty string, not null, signals that no core was found or the bridge did not load.
        String first = CollectionsKt.firstOrNull(availableCorePaths(context, coreName));
        return first != null ? first : "";
    }

    public final String currentAbiLabel() {
        // A blank result, for example from an empty ABI array, falls back to a placeholder label.
        String joined = ArraysKt.joinToString(Build.SUPPORTED_ABIS, ",", "", "", -1, "...", null);
        boolean blank = StringsKt.isBlank(joined);
        return blank ? "desconhecida" : joined;
    }

    public final String nativeLibraryDir(Context context) {
        // A null nativeLibraryDir becomes the empty string, and that empty string is what the
        // blank checks in the lookups test for.
        String dir = context.getApplicationInfo().nativeLibraryDir;
        return dir != null ? dir : "";
    }

    public final Set<String> supportedCoreNames() {
        return SetsKt.setOf(new String[]{"ps1", "snes", "megadrive", "gba"});
    }

    // -----------------------------------------------------------------------
    //  Métodos nativos (JNI)  — sem corpo
    // -----------------------------------------------------------------------
    public final native String nativeBrandLabel();

    public final native void nativeClearAudio(long handle);

    /**
     * The GL view treats a return of 0 as failure and stores any other value as the handle for the
     * calls below. It always passes useOpenGl as true.
     */
    public final native long nativeCreate(String corePath, String romPath, String systemDir,
                                          String saveDir, boolean fastAudio, int preset,
                                          boolean useOpenGl);

    public final native void nativeDestroy(long handle);

    public final native int nativeGetFrameHeight(long handle);

    public final native int nativeGetFrameWidth(long handle);

    public final native int nativeGetSampleRate(long handle);

    public final native int nativeReadAudio(long handle, short[] pcm16, int stereoFramesWanted);

    public final native void nativeReset(long handle);

    /**
     * Both views treat a return of 1 as a frame having run, and only then advance their frame
     * counters. The software view passes its 1024x768 buffer, and the GL view passes a 1x1 array.
     */
    public final native int nativeRunFrame(long handle, int[] argbFrame, int frameWidth,
                                           int frameHeight);

    public final native byte[] nativeSerialize(long handle);

    public final native void nativeSetAxis(long handle, int player, int axis, float value);

    public final native void nativeSetButton(long handle, int button, boolean value);

    public final native void nativeSetButtonForPlayer(long handle, int button, int player,
                                                      boolean value);

    public final native boolean nativeUnserialize(long handle, byte[] data);
}
