#!/usr/bin/env python3
# Makes the placeholder art and sounds of the nine board themes (lib.board.theme): per theme a
# solid board PNG and two stone PNGs ringed in the theme's colour, and three short click WAVs
# (move, capture, many captures). Stands in for the themes' own art and sounds, which are not
# in the first commit. Run from the project root: python3 stubs/art/make_theme_art.py
import math, os, struct, zlib

THEMES = {  # name: (board colour, ring colour)
    'first': (0xE8C77A, 0xB5651D), 'second': (0x6FA86F, 0x1B5E20), 'third': (0x7FA7D9, 0x0D47A1),
    'fourth': (0xB0B0B0, 0x424242), 'fifth': (0x37474F, 0xFFB300), 'sixth': (0xE8A5B8, 0xAD1457),
    'default': (0xDCB35C, 0x795548), 'seventh': (0x4DB6AC, 0x004D40), 'eighth': (0x9575CD, 0x311B92),
}
DRAW = 'src/main/res/drawable-nodpi'
RAW = 'src/main/res/raw'


def png(path, w, h, pixel):
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def stone(face, ring, size=64):
    c = size / 2.0

    def pixel(x, y):
        d = math.hypot(x + 0.5 - c, y + 0.5 - c)
        alpha = max(0.0, min(1.0, c - d))
        colour = ring if d > c - 4 else face
        return (colour << 8) | int(alpha * 255)
    return pixel


def wav(path, ms, freq):
    rate = 8000
    n = rate * ms // 1000
    data = b''.join(struct.pack('<h', int(12000 * math.exp(-6.0 * i / n) * math.sin(2 * math.pi * freq * i / rate)))
                    for i in range(n))
    with open(path, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
                + b'data' + struct.pack('<I', len(data)) + data)


os.makedirs(DRAW, exist_ok=True)
os.makedirs(RAW, exist_ok=True)
for name, (board, ring) in THEMES.items():
    png('%s/theme_%s_board.png' % (DRAW, name), 8, 8, lambda x, y: (board << 8) | 0xFF)
    png('%s/theme_%s_black.png' % (DRAW, name), 64, 64, stone(0x111111, ring))
    png('%s/theme_%s_white.png' % (DRAW, name), 64, 64, stone(0xF5F5F5, ring))
wav(RAW + '/stone_move.wav', 60, 900)
wav(RAW + '/stone_capture.wav', 150, 600)
wav(RAW + '/stone_capture_many.wav', 300, 400)
