#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources).
1. Unpacks each AAR's classes.jar and libs/*.jar onto target/classes (Maven puts no AAR on a class path),
   merging META-INF/services files.
2. Copies src/main/java to target/filtered-src, leaving out the files that build/kept-out.txt names
   (one glob a line, matched against the path under src/main/java; '#' starts a comment), and adds
   the stand-ins under stubs/*/src/main/java."""
import fnmatch, glob, io, os, shutil, sys, zipfile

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


if __name__ == '__main__':
    unpack_aars()
    filter_sources()
