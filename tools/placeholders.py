#!/usr/bin/env python3
"""Writes the blank placeholder art under src/main/resources (the game's art is missing).
Run from the repo root: `python3 tools/placeholders.py` writes every file in ART; to add an id,
add it to ART (or `python3 tools/placeholders.py 24x24 r/131300.png` for one-offs).
Size WxH; colour None = fully transparent, else an opaque flat 0xRRGGBB."""
import struct, sys, zlib

GREY, DARK = 0x808080, 0x303030
ART = [  # (size, colour, files); r/<id>.png is AssetLoader's / Platform.loadImage's id
    ('240x320', None, 'r/196777 r/196780 r/196787 r/196803 r/196804 r/196805 r/196806 r/196807 '
                      'r/196808 r/196809 r/196810 r/196811 r/196812 r/196813 r/196814 r/196815 '
                      'r/196816 r/196817 r/196818 r/262144 r/262145 r/262146 0002'),
    ('240x320', DARK, '0000'),
    ('120x100', None, 'r/131134 r/131142 r/131144 r/131154 r/131160 r/131205 r/131230 r/131241 '
                      'r/131273 r/196724 r/196744 r/196746'),
    ('240x40', None, 'r/131080 r/262148 r/262149 r/262150 r/262151 r/262152'),
    ('24x24', GREY, 'r/131276 r/131278 r/131280 r/131282 r/131284 r/131286 r/131288 r/131290'),
    ('120x60', None, 'r/131079'), ('120x60', GREY, 'logores/0000 logores/0001'),
    ('60x40', None, 'r/262147'), ('40x40', None, 'r/196632 0006 moregame/0002'),
    ('48x48', None, 'r/196610 r/196785'), ('16x16', None, 'r/131141 moregame/0000 moregame/0001'),
    ('12x12', None, 'r/196774 r/196775'), ('120x20', None, 'r/196776'), ('160x40', None, '0001'),
    ('40x5', None, 'moregame/0003'), ('170x110', GREY, 'moregame/0004 moregame/0005 moregame/0006'),
    ('80x20', None, 'moregame/0007'), ('8x8', None, 'moregame/0008'), ('240x14', None, 'moregame/0009'),
]

def png(w, h, colour):
    px = b'\0\0\0\0' if colour is None else struct.pack('>I', colour << 8 | 0xFF)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + px * w) * h, 9)) + chunk(b'IEND', b''))

def write(size, colour, names):
    w, h = map(int, size.split('x'))
    for name in names.split():
        with open('src/main/resources/' + name.replace('.png', '') + '.png', 'wb') as f:
            f.write(png(w, h, colour))

if len(sys.argv) > 2:
    write(sys.argv[1], None, ' '.join(sys.argv[2:]))
else:
    for size, colour, names in ART:
        write(size, colour, names)
