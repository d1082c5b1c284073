#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/res/, one file per resource id
named by the id in hex: plain single-colour PNGs, silent MIDI files, the int tables, the font
metrics and the sprite data in the binary layout GameDataLoader reads. Run: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")
TILE_IMAGE = 0x220E024C   # GameDataLoader.decodeIndex: id of tile image n
TILE_INDEX = 0x3000216
BLOCK = 0x3000217         # sprite block b is BLOCK + b
SPRITES = 983             # sprite entries in the tile index
TILES = 576               # tile images in the cache


def write(res_id, data):
    with open(os.path.join(OUT, "%x" % res_id), "wb") as f:
        f.write(data)


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def silent_midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def int_table(values):
    return struct.pack(">h", len(values)) + b"".join(struct.pack(">i", v) for v in values)


tiles = []      # (width, height, colour) of each tile image; sprite entry n draws tile n


def tile(width, height, rgb):
    tiles.append((width, height, rgb))
    return len(tiles) - 1


def block(poses, animations):
    """poses: lists of (sprite entry, x, y); animations: lists of (pose, duration in ms)."""
    data = struct.pack(">h", len(poses))
    used = set()
    for pose in poses:
        data += struct.pack(">b", len(pose))
        for entry, x, y in pose:
            used.add(entry)
            data += struct.pack(">hhh", entry, x, y)
    data += struct.pack(">h", len(animations))
    for animation in animations:
        data += struct.pack(">b", len(animation))
        for pose, millis in animation:
            data += struct.pack(">hh", pose, millis // 10)
    bitmap = bytearray((SPRITES + 7) // 8)
    for entry in used:
        bitmap[entry >> 3] |= 1 << (entry & 7)
    return data + struct.pack(">bHh", 1, SPRITES, len(used)) + bytes(bitmap)


def actor(width, height, rgb, count, segments=2):
    """A figure standing on its origin, with count animations of two 100 ms segments each."""
    entry = tile(width, height, rgb)
    return block([[(entry, -width // 2, -height)]], [[(0, 100)] * segments for _ in range(count)])


def shot(size, rgb, count=1):
    entry = tile(size, size, rgb)
    return block([[(entry, -size // 2, -size // 2)]], [[(0, 100), (0, 100)] for _ in range(count)])


def touch_pad():
    """Frame 0 spans the pad's origin cell; frames 1-5 are left, up, right, down and fire, 6-10 pressed."""
    cell = tile(24, 24, (200, 200, 200))
    pressed = tile(24, 24, (255, 220, 0))
    places = [(-40, -48), (-16, -72), (8, -48), (-16, -24), (96, -48)]
    poses = [[(cell, 16, -24)]] + [[(cell, x, y)] for x, y in places] + [[(pressed, x, y)] for x, y in places]
    return block(poses, [[(n, 100)] for n in range(11)])


def main():
    os.makedirs(OUT, exist_ok=True)
    blocks = {
        0: actor(32, 64, (40, 40, 160), 2),            # the hero in story scenes
        1: actor(20, 32, (30, 60, 220), 8),            # the hero
        14: actor(24, 32, (200, 120, 0), 11),          # firing enemy (Player)
        15: block([[(tile(24, 32, (160, 0, 160)), -12, -32)]], [[(0, 100)] * 10] + [[(0, 100)] * 2] * 10),
        16: actor(24, 24, (200, 0, 0), 7),             # walker (PlayerSprite)
        17: actor(24, 24, (0, 150, 0), 6),             # patroller
        19: shot(8, (255, 255, 255)),                  # hero shot
        20: shot(8, (200, 255, 255)),                  # hero triple shot
        38: shot(16, (255, 255, 0), 3),                # bursts and columns
        39: actor(32, 40, (120, 120, 120), 3),         # story speaker 1
        40: actor(32, 64, (90, 60, 30), 2),            # story speaker 2
        44: shot(8, (255, 0, 255)),                    # stationary shooter's shot
        46: actor(64, 48, (120, 0, 0), 9),             # boss
        47: actor(32, 32, (100, 100, 0), 11),          # turret
        49: touch_pad(),
        51: shot(8, (255, 80, 0)),                     # enemy shots
        52: shot(16, (255, 140, 0)),                   # falling hazard
    }
    for number, data in blocks.items():
        write(BLOCK + number, data)
    index = struct.pack(">37h", TILES, *([0] * 36))
    for entry in range(SPRITES):
        index += struct.pack(">hb", entry if entry < len(tiles) else TILES - 1, 0)
    write(TILE_INDEX, index)
    for number, (width, height, rgb) in enumerate(tiles):
        write(TILE_IMAGE + number, png(width, height, rgb))
    write(0x20001E0, png(120, 48, (230, 30, 30)))      # logo
    write(0x22FF0193, png(200, 40, (20, 20, 20)))      # title image
    write(0x20001BC, png(8, 8, (0, 0, 0)))             # lock mark on the level list
    write(0x20001EA, png(240, 6, (0, 0, 0)))           # story scene overlay
    write(0x2000200, png(128, 32, (110, 80, 50)))      # level tiles, four 32 px kinds
    write(0x30001DD, bytes([0]))                       # font: medium platform size
    write(0x3000174, bytes([8]))                       # small font: small platform size
    write(0xB00017B, silent_midi())                    # menu music
    write(0xB000181, silent_midi())                    # intro jingle
    write(0x25330135, int_table([0x20001E0, 0xB000181]))
    write(0x25330136, int_table([0xB00017B, TILE_INDEX, 0x22FF0193, 0x20001BC, 0x2000200]))


if __name__ == "__main__":
    main()
