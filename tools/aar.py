#!/usr/bin/env python3
"""Build step (run by pom.xml at generate-sources).

Maven puts no AAR on a class path. This unpacks each AAR that maven-dependency-plugin copied into
target/aar, puts its classes into target/classes, and runs Debian's aapt once over the app's
resources and every AAR's resources: that makes R for the app and for each library package
(target/generated-sources/r) and target/resources.ap_, which Robolectric reads through
com/android/tools/test_config.properties.
Usage: aar.py <project dir>
"""
import glob, os, re, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
os.makedirs(classes, exist_ok=True)

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
known_attrs = set(re.findall(r"spec resource 0x\w+ android:attr/(\w+)", dump))


def drop_newer_attrs(match):
    # Debian's framework-res is Android 10: attributes it lacks (android:lStar) are left out
    return match.group(0) if match.group(1) in known_attrs else ""


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    out = os.path.join(target, "aar-unpacked", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        # aapt v1 rejects <id name="x"/> in values files
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr name="android:(\w+)"\s*/>', drop_newer_attrs, fixed)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        packages.append(package)

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "-J", r_dir,
        "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.vellenix.android\n"
            % (os.path.join(target, "resources.ap_"), manifest))
