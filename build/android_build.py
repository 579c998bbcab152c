#!/usr/bin/env python3
"""Android build step run by Maven (generate-sources): unpacks the AARs onto the class path,
makes their resources readable by Debian's aapt v1, merges the manifests, packages the resources
with aapt and writes the R classes. Usage: android_build.py TARGET_DIR ANDROID_ALL_JAR"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

TARGET, ANDROID_ALL = sys.argv[1], sys.argv[2]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAIN = os.path.join(BASE, "src", "main")
AAR_DIR = os.path.join(TARGET, "aar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.galdara"
EXTRA_PACKAGES = ["com.example.commoncodelibrary"]
ANDROID_NS = "http://schemas.android.com/apk/res/android"
TOOLS_NS = "http://schemas.android.com/tools"


def read_aars():
    aars = []
    for line in open(os.path.join(TARGET, "aars.txt")):
        m = re.match(r"\s+([^:\s]+):([^:]+):aar:([^:]+):(\w+):(/\S+\.aar)", line)
        if m:
            aars.append({"group": m[1], "name": m[2], "scope": m[4], "path": m[5]})
    return aars


def unpack(aars):
    """Each AAR's classes go to target/classes (test scope: target/test-classes); res, manifest, R.txt to target/aar."""
    stamp = hashlib.sha1("".join(sorted(a["path"] for a in aars)).encode()).hexdigest()
    stamp_file = os.path.join(AAR_DIR, ".stamp")
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp \
            and os.path.exists(os.path.join(TARGET, "classes", "androidx")):
        return
    shutil.rmtree(AAR_DIR, ignore_errors=True)
    for a in aars:
        out = os.path.join(AAR_DIR, a["group"] + "_" + a["name"])
        classes = os.path.join(TARGET, "test-classes" if a["scope"] == "test" else "classes")
        with zipfile.ZipFile(a["path"]) as z:
            for entry in z.namelist():
                if entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                    z.extract(entry, out)
                elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    extract_jar(z.read(entry), classes)
        if a["scope"] == "test":
            open(os.path.join(out, ".test"), "w").close()
    open(stamp_file, "w").write(stamp)


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as j:
        for entry in j.namelist():
            if entry.endswith("/") or entry.endswith("module-info.class"):
                continue
            path = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(j.read(entry))


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+)", out))


def fix_resources(framework):
    """Rewrites what aapt v1 (API 29) rejects; returns {styleable: [android attrs removed]}."""
    removed = {}
    macros = {}
    files = sorted(glob.glob(os.path.join(AAR_DIR, "*", "res", "**", "*.xml"), recursive=True))
    for path in files:
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in files:
        text = open(path, encoding="utf-8").read()
        orig = text
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/(\w+)", lambda m: macros.get(m[1], m[0]), text)

        def framework_ref(m):
            kind, name = m[1], m[2]
            if kind + "/" + name in framework:
                return m[0]
            return {"color": "#ff808080", "dimen": "0dp"}.get(kind, m[0])
        text = re.sub(r"@android:(\w+)/(\w+)", framework_ref, text)
        text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
        text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
        text = re.sub(r'<id name="(\w+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="(\w+)">(-?[\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if "/layout" in path:
            text = re.sub(r'"@id/', '"@+id/', text)
        text = re.sub(r"<declare-styleable name=\"(\w+)\">(.*?)</declare-styleable>",
                      lambda m: fix_styleable(m, removed), text, flags=re.S)
        if text != orig:
            open(path, "w", encoding="utf-8").write(text)
    return removed


def fix_styleable(m, removed):
    name, body = m[1], re.sub(r"<!--.*?-->", "", m[2], flags=re.S)
    attrs = {}
    for attr in re.finditer(r"<attr\b[^>]*?(/>|>.*?</attr>)", body, flags=re.S):
        a = attr[0]
        attr_name = re.search(r'name="([^"]+)"', a)[1]
        if attr_name not in attrs or len(a) > len(attrs[attr_name]):  # of duplicates keep the defining one
            attrs[attr_name] = a
    out = []
    for attr_name, a in attrs.items():
        if attr_name == "android:lStar":
            removed.setdefault(name, []).append("lStar")
            continue
        if attr_name.startswith("android:"):
            a = re.sub(r'\s*format="[^"]*"', "", a)
        out.append(a)
    return '<declare-styleable name="%s">%s</declare-styleable>' % (name, "\n".join(out))


def merge_manifests(dirs):
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("tools", TOOLS_NS)
    app = ET.parse(os.path.join(MAIN, "AndroidManifest.xml")).getroot()
    app.set("package", APP_PACKAGE)
    application = app.find("application")
    key = lambda e: (e.tag, e.get("{%s}name" % ANDROID_NS))
    present = {key(e) for e in application}
    removed = {key(e) for e in application if e.get("{%s}node" % TOOLS_NS) == "remove"}
    top_present = {key(e) for e in app}
    for d in dirs:
        path = os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP_PACKAGE)
        lib = ET.fromstring(text)
        for e in lib:
            if e.tag == "uses-permission" and key(e) not in top_present:
                app.insert(0, e)
                top_present.add(key(e))
        lib_app = lib.find("application")
        if lib_app is None:
            continue
        for e in lib_app:
            k = key(e)
            if k in present or k in removed:
                continue
            present.add(k)
            application.append(e)
    for e in list(application):
        if e.get("{%s}node" % TOOLS_NS) == "remove":
            application.remove(e)
    for el in app.iter():
        for attr in [a for a in el.attrib if a.startswith("{%s}" % TOOLS_NS)]:
            del el.attrib[attr]
    out = os.path.join(TARGET, "AndroidManifest.xml")
    ET.ElementTree(app).write(out, encoding="utf-8", xml_declaration=True)
    return out


def package_of(d):
    path = os.path.join(d, "AndroidManifest.xml")
    if os.path.exists(path):
        return ET.parse(path).getroot().get("package")


def parse_rtxt(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def inject_removed(symbols, removed, lstar_id):
    """Puts android:lStar back into the styleables it was taken from, re-sorting the index fields."""
    for styleable in removed:
        k = ("styleable", styleable)
        if k not in symbols:
            continue
        ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", symbols[k][1])]
        names = {}
        for (t, n), (_, v) in symbols.items():
            if t == "styleable" and n.startswith(styleable + "_") and not n[len(styleable) + 1:].count("_") > 1:
                if v.isdigit() and int(v) < len(ids):
                    names[n] = ids[int(v)]
        names[styleable + "_android_lStar"] = lstar_id
        ids.append(lstar_id)
        ids.sort()
        symbols[k] = ("int[]", "{ " + ", ".join("0x%08x" % i for i in ids) + " }")
        for n, i in names.items():
            symbols[("styleable", n)] = ("int", str(ids.index(i)))


def write_r(package, symbols, final, src_root):
    types = {}
    for (t, n), (jt, v) in sorted(symbols.items()):
        types.setdefault(t, []).append((jt, n, v))
    lines = ["package %s;" % package, "public final class R {"]
    mod = "public static final " if final else "public static "
    for t in sorted(types):
        lines.append("  public static final class %s {" % t)
        for jt, n, v in types[t]:
            lines.append("    %s%s %s = %s;" % (mod, jt, n, v))
        lines.append("  }")
    lines.append("}")
    d = os.path.join(src_root, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")
    return os.path.join(d, "R.java")


def main():
    aars = read_aars()
    unpack(aars)
    dirs = sorted(glob.glob(os.path.join(AAR_DIR, "*")))
    res_fixed = os.path.join(AAR_DIR, ".fixed")
    removed_file = os.path.join(AAR_DIR, ".removed")
    if not os.path.exists(res_fixed):
        removed = fix_resources(framework_names())
        open(removed_file, "w").write(repr(removed))
        open(res_fixed, "w").close()
    removed = eval(open(removed_file).read())
    manifest = merge_manifests(dirs)
    gen = os.path.join(TARGET, "aapt-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    aapt_manifest = os.path.join(gen, "AndroidManifest.xml")  # aapt (API 29) knows no "camera" service type
    open(aapt_manifest, "w").write(open(manifest).read().replace(' android:foregroundServiceType="camera"', ''))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", aapt_manifest,
           "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"), "-J", gen,
           "--output-text-symbols", gen, "-S", os.path.join(MAIN, "res")]
    for d in dirs:
        if os.path.isdir(os.path.join(d, "res")):
            cmd += ["-S", os.path.join(d, "res")]
    if os.path.isdir(os.path.join(MAIN, "assets")):
        cmd += ["-A", os.path.join(MAIN, "assets")]
    subprocess.run(cmd, check=True)
    symbols = parse_rtxt(os.path.join(gen, "R.txt"))
    lstar = int(re.search(r"lStar = (\d+);", subprocess.run(
        ["javap", "-constants", "-classpath", ANDROID_ALL, "android.R$attr"],
        capture_output=True, text=True).stdout)[1])
    inject_removed(symbols, removed, lstar)
    src = os.path.join(TARGET, "r-src")
    shutil.rmtree(src, ignore_errors=True)
    sources = [write_r(APP_PACKAGE, symbols, True, src)]
    sources += [write_r(p, symbols, False, src) for p in EXTRA_PACKAGES]
    dummy = 0x7f990000
    for d in dirs:
        pkg, rtxt = package_of(d), os.path.join(d, "R.txt")
        if not pkg or not os.path.exists(rtxt) or pkg in (APP_PACKAGE,) + tuple(EXTRA_PACKAGES):
            continue
        own = {}
        for k, (jt, v) in parse_rtxt(rtxt).items():
            if k in symbols:
                own[k] = symbols[k]
            else:
                dummy += 1
                own[k] = (jt, "{ }" if jt == "int[]" else hex(dummy))
        sources.append(write_r(pkg, own, False, src))
    classes = os.path.join(TARGET, "classes")
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", classes] + sources, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(TARGET, "resources.ap_"), APP_PACKAGE))


main()
