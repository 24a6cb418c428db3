#!/usr/bin/env python3
"""Android half of the Maven build (called by ../pom.xml after the AARs are copied).

- gathers the app's sources (src/main/java and stubs/android) into target/android/src/main as links,
  leaving out the files named after --leave-out;
- unpacks every AAR: its classes.jar and libs/*.jar go into target/android/aar-classes.jar;
- links the app's res with every AAR's res through aapt into target/android/resources.ap_, pinning the
  ids of the committed R.java files with a generated values/public.xml, and keeps aapt's R classes of the
  library packages (target/android/gen); the committed R.java files stay the app's own R;
- merges the assets and the manifest and writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = "http://schemas.android.com/apk/res/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ROOT = os.path.abspath(sys.argv[1])
LEAVE_OUT = sys.argv[sys.argv.index("--leave-out") + 1:] if "--leave-out" in sys.argv else []
OUT = os.path.join(ROOT, "target", "android")
APP_PACKAGE = "com.welvinix.app"


def reset(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def gather_sources():
    dest = reset(os.path.join(OUT, "src", "main"))
    left = set(LEAVE_OUT)
    for base in ("src/main/java", "stubs/android"):
        top = os.path.join(ROOT, base)
        for folder, _, files in os.walk(top):
            for name in files:
                if not name.endswith((".kt", ".java")):
                    continue
                rel = os.path.relpath(os.path.join(folder, name), top)
                if os.path.join(base, rel) in left:
                    continue
                target = os.path.join(dest, rel)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                os.symlink(os.path.join(folder, name), target)


def unpack_aars():
    libs = []
    classes = {}
    for scope in ("main", "test"):
        folder = os.path.join(OUT, "aars", scope)
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            if not name.endswith(".aar"):
                continue
            dest = reset(os.path.join(OUT, "aar", name[:-4]))
            with zipfile.ZipFile(os.path.join(folder, name)) as aar:
                for entry in aar.namelist():
                    if entry.endswith(".jar"):
                        data = aar.read(entry)
                        with zipfile.ZipFile(__import__("io").BytesIO(data)) as jar:
                            for inner in jar.namelist():
                                if inner.endswith("/") or inner.startswith("META-INF/") and not inner.startswith("META-INF/services/") and not inner.endswith(".kotlin_module"):
                                    continue
                                classes.setdefault(inner, jar.read(inner))
                    elif entry.startswith(("res/", "assets/")) or entry == "AndroidManifest.xml":
                        if not entry.endswith("/"):
                            aar.extract(entry, dest)
            manifest = os.path.join(dest, "AndroidManifest.xml")
            package = ET.parse(manifest).getroot().get("package")
            libs.append((name[:-4], package, dest, scope))
    with zipfile.ZipFile(os.path.join(OUT, "aar-classes.jar"), "w", zipfile.ZIP_DEFLATED) as jar:
        for entry, data in sorted(classes.items()):
            jar.writestr(entry, data)
    return libs


def rewrite_library_res(res):
    """aapt 1 lacks <id name=".."/> and the API 31 attribute lStar."""
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", new)
            new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def committed_ids():
    ids = {}
    for folder, _, files in os.walk(os.path.join(ROOT, "src", "main", "java")):
        if "R.java" not in files:
            continue
        kind = None
        for line in open(os.path.join(folder, "R.java"), encoding="utf-8"):
            m = re.search(r"class (\w+) \{", line)
            if m and m.group(1) != "R":
                kind = m.group(1)
            # feature/upload/R.java declares several ids per line: "int a = 1, b = 2;".
            for name, value in re.findall(r"(\w+) = (\d+)[,;]", line) if kind else []:
                ids[(kind, name)] = int(value)
    return ids


def defined_resources(res):
    names = set()
    for folder, _, files in os.walk(res):
        kind = os.path.basename(folder).split("-")[0]
        for name in files:
            path = os.path.join(folder, name)
            if kind == "values":
                for item in ET.parse(path).getroot():
                    tag = item.tag if item.tag != "item" else item.get("type")
                    if tag == "string-array" or tag == "integer-array":
                        tag = "array"
                    names.add((tag, (item.get("name") or "").replace(".", "_")))
            else:
                names.add((kind, name.split(".")[0]))
                if name.endswith(".xml"):
                    for m in re.finditer(r'@\+id/(\w+)', open(path, encoding="utf-8").read()):
                        names.add(("id", m.group(1)))
    return names


def app_res():
    dest = os.path.join(OUT, "res-app")
    shutil.rmtree(dest, ignore_errors=True)
    source = os.path.join(ROOT, "src", "main", "res")
    if os.path.isdir(source):
        shutil.copytree(source, dest)
    os.makedirs(os.path.join(dest, "values"), exist_ok=True)
    defined = defined_resources(dest)
    style_names = {}
    for folder, _, files in os.walk(dest):
        if os.path.basename(folder).startswith("values"):
            for name in files:
                for item in ET.parse(os.path.join(folder, name)).getroot():
                    if item.tag == "style":
                        style_names[item.get("name").replace(".", "_")] = item.get("name")
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(committed_ids().items(), key=lambda e: e[1]):
        if (kind, name) in defined:
            real = style_names.get(name, name) if kind == "style" else name
            lines.append(f'  <public type="{kind}" name="{real}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    open(os.path.join(dest, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(lines) + "\n")
    return dest


def merged_manifest(libs):
    ET.register_namespace("android", ANDROID_NS)
    source = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    if os.path.exists(source):
        tree = ET.parse(source)
    else:
        tree = ET.ElementTree(ET.fromstring(
            f'<manifest xmlns:android="{ANDROID_NS}" package="{APP_PACKAGE}"><application/></manifest>'))
    app = tree.getroot().find("application")
    # API 31 and 33 attributes, unknown to the API 29 framework-res that aapt links against.
    for attr in ("dataExtractionRules", "localeConfig"):
        app.attrib.pop(f"{{{ANDROID_NS}}}{attr}", None)
    # The test-only AARs (ui-test-manifest) register the activities that Compose's test rule launches.
    for name, package, dest, scope in libs:
        if scope != "test":
            continue
        lib_app = ET.parse(os.path.join(dest, "AndroidManifest.xml")).getroot().find("application")
        for activity in lib_app.findall("activity") if lib_app is not None else []:
            app.append(activity)
    path = os.path.join(OUT, "AndroidManifest.xml")
    tree.write(path, encoding="utf-8", xml_declaration=True)
    return path


def merged_assets(libs):
    dest = reset(os.path.join(OUT, "assets"))
    sources = [os.path.join(ROOT, "src", "main", "assets")] + [os.path.join(d, "assets") for _, _, d, _ in libs]
    for source in sources:
        if os.path.isdir(source):
            shutil.copytree(source, dest, dirs_exist_ok=True)
    return dest


def link(libs):
    manifest = merged_manifest(libs)
    assets = merged_assets(libs)
    res_dirs = [app_res()]
    for name, package, dest, scope in libs:
        res = os.path.join(dest, "res")
        if os.path.isdir(res):
            rewrite_library_res(res)
            res_dirs.append(res)
    packages = sorted({p for _, p, _, _ in libs if p and p != APP_PACKAGE})
    gen_all = reset(os.path.join(OUT, "gen-all"))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "--extra-packages", ":".join(packages), "-M", manifest, "-A", assets,
               "-I", FRAMEWORK, "-F", os.path.join(OUT, "resources.ap_"), "-J", gen_all]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    gen = reset(os.path.join(OUT, "gen"))
    for folder, _, files in os.walk(gen_all):
        rel = os.path.relpath(folder, gen_all)
        if rel.startswith(os.path.join("com", "welvinix")):
            continue
        for name in files:
            os.makedirs(os.path.join(gen, rel), exist_ok=True)
            shutil.copy(os.path.join(folder, name), os.path.join(gen, rel, name))
    config = reset(os.path.join(OUT, "test-config", "com", "android", "tools"))
    with open(os.path.join(config, "test_config.properties"), "w") as props:
        props.write(f"android_merged_manifest={manifest}\n")
        props.write(f"android_merged_assets={assets}\n")
        props.write(f"android_resource_apk={os.path.join(OUT, 'resources.ap_')}\n")
        props.write(f"android_custom_package={APP_PACKAGE}\n")


def main():
    gather_sources()
    libs = unpack_aars()
    link(libs)


if __name__ == "__main__":
    main()
