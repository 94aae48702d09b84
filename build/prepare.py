#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources).
1. Unpacks each AAR's classes.jar and libs/*.jar onto target/classes (Maven puts no AAR on a class path),
   merging META-INF/services files.
2. Copies src/main/java to target/filtered-src, leaving out the files that build/kept-out.txt names
   (one glob a line, matched against the path under src/main/java; '#' starts a comment), and adds
   the stand-ins under stubs/*/src/main/java.
3. Packages src/main/res, src/main/assets and the AARs' res/ with Debian's aapt into target/resources.ap_
   (ids pinned by res/values/public.xml, so they match R.java), compiles the libraries' R classes from the
   resulting symbols into target/classes, and writes Robolectric's com/android/tools/test_config.properties."""
import fnmatch, glob, hashlib, io, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
classes = os.path.join(target, 'classes')
aars = os.path.join(target, 'aars')


def unpack_jar(data, services):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir():
                continue
            if name.startswith('META-INF/services/'):
                services.setdefault(name, []).append(jar.read(entry).decode('utf-8'))
                continue
            if name.startswith('META-INF/') and name.endswith(('.SF', '.RSA', '.DSA', 'MANIFEST.MF')):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(entry))


def unpack_aars():
    stamp = os.path.join(target, 'aars.stamp')
    names = sorted(n for n in os.listdir(aars) if n.endswith('.aar')) if os.path.isdir(aars) else []
    if os.path.exists(stamp) and open(stamp).read() == '\n'.join(names):
        return
    services = {}
    for n in names:
        with zipfile.ZipFile(os.path.join(aars, n)) as aar:
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unpack_jar(aar.read(entry), services)
    for name, texts in services.items():
        out = os.path.join(classes, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'w') as f:
            f.write('\n'.join(t.strip('\n') for t in texts) + '\n')
    with open(stamp, 'w') as f:
        f.write('\n'.join(names))


def filter_sources():
    src = os.path.join(root, 'src', 'main', 'java')
    dest = os.path.join(target, 'filtered-src')
    # Stand-ins for libraries no registry serves (stubs/<name>/src/main/java) are compiled with the app.
    stub_roots = sorted(glob.glob(os.path.join(root, 'stubs', '*', 'src', 'main', 'java')))
    patterns = []
    for line in open(os.path.join(root, 'build', 'kept-out.txt')):
        line = line.split('#', 1)[0].strip()
        if line:
            patterns.append(line)
    wanted = {}
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if not any(fnmatch.fnmatchcase(rel, p) for p in patterns):
                wanted[rel] = os.path.join(d, f)
    for stub_root in stub_roots:
        for d, _, files in os.walk(stub_root):
            for f in files:
                wanted[os.path.relpath(os.path.join(d, f), stub_root)] = os.path.join(d, f)
    for d, _, files in os.walk(dest):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), dest)
            if rel not in wanted:
                os.remove(os.path.join(d, f))
    for rel, s in wanted.items():
        t = os.path.join(dest, rel)
        if not os.path.exists(t) or open(s, 'rb').read() != open(t, 'rb').read():
            os.makedirs(os.path.dirname(t), exist_ok=True)
            shutil.copyfile(s, t)
    print(f'prepare: {len(wanted)} source files in the build')


FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.lanvotia.anyaudioguide'
# foregroundServiceType flags that the framework-res aapt links against (API 29) knows.
FGS_FLAGS = {'dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection'}


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)', out))


def drop_unknown(text, known):
    """Drops android: attributes the framework-res lacks (newer APIs, e.g. android:lStar) and turns the
    <id> tag, which this aapt does not read, into <item type="id">."""
    keep = lambda m: m.group(0) if m.group(1) in known else ''
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', keep, text)
    text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', keep, text)
    return re.sub(r'\s+android:(\w+)="[^"]*"', keep, text)


def library_res(known):
    """Copies each AAR's res/ to target/res-libs/<aar>/res (filtered); returns [(package, R.txt names, res dir)]."""
    dest = os.path.join(target, 'res-libs')
    shutil.rmtree(dest, ignore_errors=True)
    libs = []
    for n in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not n.endswith('.aar'):
            continue
        with zipfile.ZipFile(os.path.join(aars, n)) as aar:
            names = aar.namelist()
            package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode('utf-8')).group(1)
            symbols = aar.read('R.txt').decode('utf-8') if 'R.txt' in names else ''
            res_dir = os.path.join(dest, n[:-4], 'res')
            for entry in names:
                if not entry.startswith('res/') or entry.endswith('/'):
                    continue
                data = aar.read(entry)
                if entry.endswith('.xml'):
                    data = drop_unknown(data.decode('utf-8'), known).encode('utf-8')
                out = os.path.join(dest, n[:-4], entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, 'wb') as f:
                    f.write(data)
            libs.append((package, symbols, res_dir if os.path.isdir(res_dir) else None))
    return libs


def parse_symbols(text):
    """R.txt lines 'int[] styleable X { 0x.., .. }' / 'int type name 0x..' -> {(type, name): (java type, value)}."""
    symbols = {}
    for line in text.splitlines():
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)$', line.strip())
        if m:
            symbols[(m.group(2), m.group(3))] = (m.group(1), m.group(4).strip())
    return symbols


def library_r_classes(libs, app_symbols):
    """Writes R.java for each library package with the names its R.txt lists and the ids of the packaged table."""
    out_dir = os.path.join(target, 'generated-r')
    shutil.rmtree(out_dir, ignore_errors=True)
    by_package = {}
    for package, symbols, _ in libs:
        if package != APP_PACKAGE:
            by_package.setdefault(package, {}).update(parse_symbols(symbols))
    sources = []
    for package, symbols in sorted(by_package.items()):
        if not symbols:
            continue
        types = {}
        for (rtype, name), (jtype, _) in symbols.items():
            value = app_symbols.get((rtype, name))
            if value is None or value[0] != jtype:
                # A symbol the table lacks (an attribute dropped above): an index falls back to the
                # attribute of the same name without the android: prefix, anything else to 0.
                alt = app_symbols.get((rtype, name.replace('_android_', '_')))
                value = (jtype, '{ }' if jtype == 'int[]' else (alt[1] if alt and alt[0] == 'int' else '0'))
            types.setdefault(rtype, []).append('        public static %s %s = %s;' % (value[0], name, value[1]))
        body = ''.join('    public static final class %s {\n        private %s() {}\n%s\n    }\n' % (k, k, '\n'.join(sorted(v)))
                       for k, v in sorted(types.items()))
        path = os.path.join(out_dir, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('package %s;\n\npublic final class R {\n    private R() {}\n%s}\n' % (package, body))
        sources.append(path)
    digest = hashlib.sha256(b''.join(open(p, 'rb').read() for p in sources)).hexdigest()
    stamp = os.path.join(target, 'generated-r.stamp')
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    javac = os.path.join(os.environ['JAVA_HOME'], 'bin', 'javac') if os.environ.get('JAVA_HOME') else 'javac'
    subprocess.run([javac, '-nowarn', '--release', '17', '-d', classes] + sources, check=True)
    with open(stamp, 'w') as f:
        f.write(digest)


def merge_library_components(app, android):
    """Adds each AAR manifest's application components (providers, services, receivers, activities), as the
    manifest merger does: a component already present gets the other's meta-data (Firebase's registrars under
    ComponentDiscoveryService); one the app marks tools:node="remove" stays out."""
    import xml.etree.ElementTree as ET
    tools = '{http://schemas.android.com/tools}'
    have = {(n.tag, n.get(android + 'name')): n for n in app}
    for n in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        with zipfile.ZipFile(os.path.join(aars, n)) as aar:
            if 'AndroidManifest.xml' not in aar.namelist():
                continue
            text = aar.read('AndroidManifest.xml').decode('utf-8').replace('${applicationId}', APP_PACKAGE)
        lib_app = ET.fromstring(text).find('application')
        for node in list(lib_app) if lib_app is not None else []:
            key = (node.tag, node.get(android + 'name'))
            if node.tag not in ('activity', 'service', 'receiver', 'provider'):
                continue
            if key not in have:
                app.append(node)
                have[key] = node
            elif have[key].get(tools + 'node') != 'remove':
                names = {c.get(android + 'name') for c in have[key]}
                have[key].extend(c for c in node if c.tag != 'meta-data' or c.get(android + 'name') not in names)
    for key, node in list(have.items()):
        if node.get(tools + 'node') == 'remove':
            app.remove(node)


def built_components_manifest(source):
    """src/main's manifest less the components (and the application class) whose class is not in the build yet
    (a source in build/kept-out.txt), since Robolectric loads them at start."""
    import xml.etree.ElementTree as ET
    android = '{http://schemas.android.com/apk/res/android}'
    ET.register_namespace('android', android[1:-1])
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    tree = ET.parse(source)
    app = tree.getroot().find('application')

    def built(name):
        cls = APP_PACKAGE + name if name.startswith('.') else name
        rel = cls.replace('.', '/')
        return (os.path.exists(os.path.join(classes, rel + '.class'))
                or any(os.path.exists(os.path.join(target, 'filtered-src', rel + ext)) for ext in ('.kt', '.java')))

    merge_library_components(app, android)
    left_out = []
    if app.get(android + 'name') and not built(app.get(android + 'name')):
        left_out.append(app.attrib.pop(android + 'name'))
    for node in list(app):
        name = node.get(android + 'name')
        if node.tag in ('activity', 'service', 'receiver', 'provider') and name and not built(name):
            app.remove(node)
            left_out.append(name)
    if left_out:
        print('prepare: not in the build yet, left out of the packaged manifest: ' + ', '.join(left_out))
    return ET.tostring(tree.getroot(), encoding='unicode')


def package_resources():
    if not shutil.which('aapt') or not os.path.exists(FRAMEWORK):
        sys.exit('prepare: needs Debian\'s aapt and android-framework-res (apt-get install aapt android-framework-res)')
    known = framework_attrs()
    libs = library_res(known)
    main = os.path.join(root, 'src', 'main')
    work = os.path.join(target, 'res-aapt')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    # The manifest aapt packages (and Robolectric reads): attributes the framework lacks and newer service types
    # dropped, and only the components that are in the build.
    manifest = drop_unknown(built_components_manifest(os.path.join(main, 'AndroidManifest.xml')), known)
    manifest = re.sub(r'android:foregroundServiceType="([^"]*)"', lambda m: 'android:foregroundServiceType="%s"'
                      % '|'.join(x for x in m.group(1).split('|') if x in FGS_FLAGS), manifest)
    manifest = manifest.replace(' android:foregroundServiceType=""', '')
    with open(os.path.join(work, 'AndroidManifest.xml'), 'w', encoding='utf-8') as f:
        f.write(manifest)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
           '-M', os.path.join(work, 'AndroidManifest.xml'), '-I', FRAMEWORK, '-S', os.path.join(main, 'res')]
    for _, _, res_dir in libs:
        if res_dir:
            cmd += ['-S', res_dir]
    if os.path.isdir(os.path.join(main, 'assets')):
        cmd += ['-A', os.path.join(main, 'assets')]
    # aapt writes R.txt only along with an R.java for the app package: that one is deleted (src/main/java has
    # the app's R with its fixed ids).
    cmd += ['-F', apk, '-J', work, '--output-text-symbols', work]
    run = subprocess.run(cmd, capture_output=True, text=True)
    noise = [l for l in (run.stdout + run.stderr).splitlines() if l.strip() and 'nothing matches overlay' not in l]
    if run.returncode != 0:
        sys.exit('prepare: aapt failed:\n' + '\n'.join(noise))
    for d, _, files in os.walk(work):
        if 'R.java' in files:
            os.remove(os.path.join(d, 'R.java'))
    app_symbols = parse_symbols(open(os.path.join(work, 'R.txt')).read())
    pinned = open(os.path.join(root, 'src', 'main', 'java', *APP_PACKAGE.split('.'), 'R.java')).read()
    rtype = None
    for line in pinned.splitlines():
        m = re.search(r'class (\w+) \{', line)
        if m:
            rtype = m.group(1)
        m = re.search(r'public static int (\w+) = (\d+);', line)
        if m and app_symbols.get((rtype, m.group(1)), ('', ''))[1] != '0x%08x' % int(m.group(2)):
            sys.exit('prepare: R.%s.%s is %s in R.java but %s in the packaged resources'
                     % (rtype, m.group(1), m.group(2), app_symbols.get((rtype, m.group(1)))))
    library_r_classes(libs, app_symbols)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=%s\n' % (apk, os.path.join(work, 'AndroidManifest.xml'),
                                                  os.path.join(main, 'assets'), APP_PACKAGE))
    print('prepare: resources packaged (%d library R classes)' % len({p for p, s, _ in libs if s and p != APP_PACKAGE}))


if __name__ == '__main__':
    unpack_aars()
    filter_sources()
    package_resources()
