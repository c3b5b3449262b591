#!/usr/bin/env python3
"""Rewrites the old Android support library names in compiled classes to their AndroidX names (what the
Android build's jetifier does), for AARs built before AndroidX. Usage: jetify.py CLASSES_DIR"""
import os
import struct
import sys

NAMES = [
    (b"android/support/v4/view/ViewPager", b"androidx/viewpager/widget/ViewPager"),
    (b"android/support/v4/view/PagerAdapter", b"androidx/viewpager/widget/PagerAdapter"),
    (b"android/support/v4/util/SparseArrayCompat", b"androidx/collection/SparseArrayCompat"),
    (b"android/support/annotation/", b"androidx/annotation/"),
]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    pos, index, changed = 10, 1, False
    while index < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in NAMES:
                text = text.replace(old, new)
            changed |= text != data[pos + 3:pos + 3 + length]
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + length
        else:
            size = SIZES[tag]
            out += data[pos:pos + 1 + size]
            pos += 1 + size
            if tag in (5, 6):
                index += 1
        index += 1
    return bytes(out + data[pos:]) if changed else None


for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if name.endswith(".class"):
            path = os.path.join(root, name)
            with open(path, "rb") as f:
                result = rewrite(f.read())
            if result is not None:
                with open(path, "wb") as f:
                    f.write(result)
