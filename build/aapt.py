#!/usr/bin/env python3
"""Build step (generate-sources): puts the AAR libraries' classes on the class paths, rewrites their
resources for aapt 1, and runs aapt on the app's manifest, res and assets with them. It writes R (the
app's and each library package's), BuildConfig, the compiled resources and Robolectric's
test_config.properties.

Usage: aapt.py TARGET_DIR FLAVOR
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # the framework-res.apk that aapt links against
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET, FLAVOR = sys.argv[1], sys.argv[2]
APP_PACKAGE = "com.norterix.tracmo"


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)", out))


FW = None


def known_android(ref):
    """ref like 'attr/foo' or 'style/Foo'"""
    return ref in FW


def fix_android_attrs(text):
    """Drops XML attributes android:x that API 29 does not know."""
    def attr(m):
        return m.group(0) if known_android("attr/" + m.group(1)) else ""
    return re.sub(r'\s+android:([A-Za-z_]+)="[^"]*"', attr, text)


def rewrite_values(text, local_attrs):
    text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
    text = re.sub(r"<macro\b[^>]*>.*?</macro>\s*", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        seen, lines = set(), []
        for a in re.finditer(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", m.group(2), flags=re.S):
            s = a.group(0)
            name = re.search(r'name="([^"]+)"', s).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith("android:"):
                short = name[8:]
                if not known_android("attr/" + short):
                    local_attrs.add("android_" + short)
                    s = '<attr name="android_%s"/>' % short
                else:
                    s = '<attr name="%s"/>' % name
            lines.append(s)
        return m.group(1) + "\n    ".join(lines) + "</declare-styleable>"
    text = re.sub(r"(<declare-styleable\b[^>]*[^/]>)(.*?)</declare-styleable>", styleable, text, flags=re.S)

    def style_item(m):
        name = m.group(1)
        if name.startswith("android:") and not known_android("attr/" + name[8:]):
            return ""
        return m.group(0)
    text = re.sub(r'\s*<item name="([^"]+)"[^>]*>[^<]*</item>', style_item, text)
    text = re.sub(r'\s*<item name="([^"]+)"[^>]*/>', style_item, text)
    return text


def move_inline_aapt(path, text, outdir, counter):
    """Moves <aapt:attr name="x"><drawable/></aapt:attr> blocks into their own files."""
    def block(m):
        counter[0] += 1
        attr, body = m.group(1), m.group(2).strip()
        folder = "drawable" if not body.startswith("<objectAnimator") and not body.startswith("<set") else "animator"
        if body.startswith("<animated-vector") or body.startswith("<vector") or body.startswith("<gradient"):
            folder = "drawable"
        name = "aapt_inline_%d" % counter[0]
        if body.startswith("<gradient"):
            folder = "color"
        if "xmlns:android" not in body.split(">")[0]:
            body = re.sub(r"^<(\w[\w-]*)", r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"', body)
        os.makedirs(os.path.join(outdir, folder), exist_ok=True)
        with open(os.path.join(outdir, folder, name + ".xml"), "w") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + body + "\n")
        return None, (attr, "@%s/%s" % (folder, name))
    while True:
        m = re.search(r'<aapt:attr\s+name="([^"]+)"\s*>(.*?)</aapt:attr>', text, flags=re.S)
        if not m:
            return text
        _, (attr, ref) = block(m)
        # the attribute goes on the enclosing element's start tag
        start = text.rfind("<", 0, m.start())
        while text[start + 1] in "/!":
            start = text.rfind("<", 0, start)
        tag_end = text.find(">", start)
        selfclose = text[tag_end - 1] == "/"
        head = text[:tag_end - (1 if selfclose else 0)] + ' %s="%s"' % (attr, ref) + text[tag_end - (1 if selfclose else 0):]
        shift = len(head) - len(text)
        text = head[:m.start() + shift] + head[m.end() + shift:]


def copy_library_res(src, dest, local_attrs, counter):
    macros = {}
    for path in glob.glob(os.path.join(src, "values*/*.xml")):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2)
    for folder in sorted(os.listdir(src)):
        v = re.search(r"-v(\d+)$", folder)
        if v and int(v.group(1)) > MAX_API:
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            for name in sorted(macros, key=len, reverse=True):
                text = text.replace("@macro/" + name + '"', macros[name] + '"').replace("@macro/" + name + "<", macros[name] + "<")
            if folder.startswith("values"):
                text = rewrite_values(text, local_attrs)
            else:
                text = move_inline_aapt(path, text, dest, counter)
                text = fix_android_attrs(text)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def referenced_ids(dirs):
    ids = set()
    for d in dirs:
        for path in glob.glob(os.path.join(d, "**/*.xml"), recursive=True):
            ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', open(path, encoding="utf-8", errors="replace").read()))
    return ids


def main():
    global FW
    aar_dir = os.path.join(TARGET, "aars")
    main_aars = sorted(glob.glob(os.path.join(aar_dir, "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(aar_dir, "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    stamp = os.path.join(TARGET, "aar-res", ".stamp")
    key = "\n".join(main_aars + test_aars + [hashlib.sha1(open(__file__, "rb").read()).hexdigest()])
    libs = []
    if not (os.path.exists(stamp) and open(stamp).read() == key):
        FW = framework_names()
        shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
        local_attrs, counter = set(), [0]
        for aar, classes in [(a, os.path.join(TARGET, "classes")) for a in main_aars] + \
                            [(a, os.path.join(TARGET, "aar-test-classes")) for a in test_aars]:
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry == "classes.jar" or re.match(r"libs/.*\.jar$", entry):
                        unzip_jar(z.read(entry), classes)
                manifest = z.read("AndroidManifest.xml").decode()
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
                if not res:
                    continue
                raw = os.path.join(TARGET, "aar-res", "raw", name)
                for e in res:
                    z.extract(e, raw)
            copy_library_res(os.path.join(raw, "res"), os.path.join(TARGET, "aar-res", "lib", name),
                             local_attrs, counter)
            libs.append((name, package))
        extra = os.path.join(TARGET, "aar-res", "extra", "values")
        os.makedirs(extra, exist_ok=True)
        with open(os.path.join(extra, "extra.xml"), "w") as f:
            f.write("<resources>\n")
            for a in sorted(local_attrs):
                f.write('  <attr name="%s" format="float"/>\n' % a)
            f.write("</resources>\n")
        with open(os.path.join(TARGET, "aar-res", "libs.txt"), "w") as f:
            f.write("\n".join("%s %s" % l for l in libs))
        with open(stamp, "w") as f:
            f.write(key)
    libs = [tuple(l.split()) for l in open(os.path.join(TARGET, "aar-res", "libs.txt")).read().split("\n") if l]

    res_dirs = [os.path.join(ROOT, "src/main/res")] + \
               [os.path.join(TARGET, "aar-res", "lib", n) for n, _ in libs] + [os.path.join(TARGET, "aar-res", "extra")]
    ids_dir = os.path.join(TARGET, "aar-res", "ids", "values")
    os.makedirs(ids_dir, exist_ok=True)
    with open(os.path.join(ids_dir, "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(referenced_ids(res_dirs))))
    res_dirs.append(os.path.dirname(ids_dir))

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    packages = sorted({p for _, p in libs if p != APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "-F", apk, "--extra-packages", ":".join(packages)]
    for d in res_dirs:
        if os.path.isdir(d):
            cmd += ["-S", d]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stderr[-20000:])
        sys.exit(r.returncode)

    bc = os.path.join(gen, *APP_PACKAGE.split("."), "BuildConfig.java")
    with open(bc, "w") as f:
        f.write("package %s;\n\npublic final class BuildConfig {\n"
                "  public static final boolean DEBUG = true;\n"
                "  public static final String APPLICATION_ID = \"%s\";\n"
                "  public static final String BUILD_TYPE = \"debug\";\n"
                "  public static final String FLAVOR = \"%s\";\n"
                "  public static final int VERSION_CODE = 1;\n"
                "  public static final String VERSION_NAME = \"1.0\";\n}\n" % (APP_PACKAGE, APP_PACKAGE, FLAVOR))

    for out in ("test-classes", "classes"):
        d = os.path.join(TARGET, out, "com", "android", "tools")
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "test_config.properties"), "w") as f:
            f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                    % (os.path.join(ROOT, "src/main/AndroidManifest.xml"), apk, APP_PACKAGE))


main()
