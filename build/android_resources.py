#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs and compiles the resources.

Maven puts no AAR on a class path, so each AAR in target/aars is unpacked here: its classes.jar
and libs/*.jar go into target/classes (androidx.test ones into target/test-classes), its res/ is
rewritten where Debian's aapt1 rejects it (BUILD-NOTES.md), then one aapt call compiles the app's
res and manifest with the libraries' res into target/resources.ap_ and writes the library R
classes. The committed R classes of com.almemex.app and androidx.recyclerview stay the only ones.
Last, Robolectric's test_config.properties points at the manifest and the resource apk.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
unpacked = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")
COMMITTED_R = ("com.almemex.app", "androidx.recyclerview")


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or (name.startswith("META-INF/") and not name.endswith(".kotlin_module")):
                continue
            jar.extract(name, dest)


def rewrite_res(res):
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = original = open(path, encoding="utf-8").read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                      lambda tag: re.sub(r'\s+format="[^"]*"', "", tag.group(0)), text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)
    for path in glob.glob(os.path.join(res, "layout*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        if '"@id/' in text:
            open(path, "w", encoding="utf-8").write(text.replace('"@id/', '"@+id/'))


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(unpacked, name)
    is_test = name.startswith("androidx.test.")
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
            classes_dir = os.path.join(target, "test-classes" if is_test else "classes")
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    extract_jar(z.read(entry), classes_dir)
        if os.path.isdir(os.path.join(dest, "res")):
            rewrite_res(os.path.join(dest, "res"))
    if is_test or not os.path.isdir(os.path.join(dest, "res")):
        continue
    res_dirs.append(os.path.join(dest, "res"))
    r_txt = os.path.join(dest, "R.txt")
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and package not in COMMITTED_R:
        packages.append(package)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
           "--min-sdk-version", "24", "--target-sdk-version", "34",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
command += ["-I", os.path.join(target, "aapt-platform.jar"), "-J", gen,
            "-F", os.path.join(target, "resources.ap_"),
            "--custom-package", packages[0], "--extra-packages", ":".join(packages[1:])]
subprocess.run(command, check=True)

config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as config:
    config.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    config.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    config.write("android_custom_package=com.almemex.app\n")
