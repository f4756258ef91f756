#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/res/<id>, in the formats GameUi and Sprite
read. Art is placeholder: each image is a paletted PNG of one flat colour."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
HEADER = b'GAMEDAT'  # the fixed 7-byte header that Device.skipHeader and loadRawBytes skip


def put(res_id, data):
    with open(os.path.join(OUT, str(res_id)), 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    """Colour 0 is an unused key colour, every pixel is colour 1."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = b''.join(b'\x00' + b'\x01' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([255, 0, 255]) + bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def shorts(values):
    return HEADER + struct.pack('<I', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def ints(values):
    return HEADER + struct.pack('<I', len(values)) + b''.join(struct.pack('<i', v) for v in values)


def raw_bytes(values):
    return HEADER + struct.pack('<I', len(values)) + bytes(v & 0xFF for v in values)


def text(lines):
    return b'\x00' + '\n'.join(lines).encode('latin-1')


def sbyte(v):
    return v & 0xFF


# ---- Animation data ----
# A part is (pair, region, dx, dy); a rect is (x, y, w, h); a box is (x, y, w, h).

def signed(flags_neg_x, flags_neg_y, x, y):
    return (flags_neg_x if x < 0 else 0) | (flags_neg_y if y < 0 else 0), abs(x), abs(y)


def frame(parts=(), rects=(), delay=None, end_tick=0):
    info = (2 if delay else 0) | (4 if rects else 0)
    out = bytes([info, len(parts), len(rects), 0])
    for pair, region, dx, dy in parts:
        f, ax, ay = signed(1, 2, dx, dy)
        out += bytes([2 * pair, 2 * pair + 1, f, ax, ay, region, 0])
    for x, y, w, h in rects:
        f, ax, ay = signed(1, 2, x, y)
        out += bytes([f, ax, ay, w // 2, h // 2])
    if delay:
        out += bytes([delay, end_tick, 0, 0])
    return out


def box(b):
    x, y, w, h = b
    f, ax, ay = signed(1, 2, x, y)
    return bytes([f, ax, ay, w // 2, h // 2])


class Anim:
    def __init__(self, frames, loop=True, box_a=None, box_b=None):
        self.frames, self.loop, self.box_a, self.box_b = frames, loop, box_a, box_b

    def slots(self):
        return (2 + 2 * (len(self.frames) + 1) + 3) // 4


def anim_file(pairs, anims, fixed):
    """pairs: (sheet id - 23, region table id - 296); anims: name -> Anim. Indices are given in
    order, except those named in fixed. Returns the bytes and the index of each animation."""
    index, nxt, used = {}, 0, set()
    for name, at in fixed.items():
        index[name] = at
        used.update(range(at, at + anims[name].slots()))
    for name, a in anims.items():
        if name in index:
            continue
        while any(i in used for i in range(nxt, nxt + a.slots())):
            nxt += 1
        index[name] = nxt
        used.update(range(nxt, nxt + a.slots()))
        nxt += a.slots()
    head = bytes([len(pairs)]) + b''.join(bytes(p) for p in pairs)
    table = bytearray(4 * (max(used) + 1))
    body = bytearray()
    base = len(head) + len(table)
    for name, a in anims.items():
        rec = 4 * index[name]
        table[rec] = (1 if a.loop else 0) | (2 if a.box_a else 0) | (4 if a.box_b else 0)
        table[rec + 1] = len(a.frames)
        blocks = list(a.frames) + [b'\x00\x00' + (box(a.box_a) if a.box_a else b'') + (box(a.box_b) if a.box_b else b'')]
        for i, blk in enumerate(blocks):
            # Frame offsets count from the record; the box block's from its own entry.
            off = base + len(body) - (len(head) + rec + (2 + 2 * i if i == len(a.frames) else 0))
            table[rec + 2 + 2 * i:rec + 4 + 2 * i] = struct.pack('<H', off)
            body += blk
    return head + bytes(table) + bytes(body), index


def main():
    os.makedirs(OUT, exist_ok=True)
    for f in os.listdir(OUT):
        os.remove(os.path.join(OUT, f))

    # Sheets (bitmaps 23 + v) and the region table 296 that all sprite files share.
    put(23, png(16, 24, (40, 90, 230)))    # hero
    put(24, png(12, 6, (240, 240, 240)))   # blade
    put(25, png(8, 8, (255, 230, 60)))     # spark
    put(26, png(16, 16, (220, 40, 40)))    # monster, drawn through palette 10
    put(27, png(16, 16, (230, 180, 40)))   # items and objects
    regions = [(0, 0, 16, 24), (0, 0, 12, 6), (0, 0, 8, 8), (0, 0, 16, 16), (0, 0, 12, 12), (0, 0, 16, 16)]
    put(296, HEADER + b''.join(bytes(v // 2 for v in r) for r in regions))
    put(10, HEADER + bytes([255, 0, 255, 160, 64, 224]) + bytes(42))   # monster palette: purple
    put(18, png(16, 16, (60, 140, 60)))    # floor tile
    put(19, png(24, 4, (20, 40, 20)))      # shadow

    # File 12: hero, hero overlays and effects. Hero boxes: A the feet, B the body.
    feet, body = (-5, -6, 10, 6), (-6, -20, 12, 20)
    hero = lambda dy=-22: ((0, 0, -8, dy),)
    swing = [frame(((1, 1, 4 + 4 * i, -14),), ((4, -20, 20, 16),), delay=2, end_tick=2) for i in range(3)]
    spark = [frame(((2, 2, -4, -4 - 2 * i),), delay=1) for i in range(3)]
    poof = [frame(((2, 2, -4 - i, -8 - i),), delay=2) for i in range(4)]
    h12 = {
        'idle': Anim([frame(hero())], True, feet, body),
        'walk': Anim([frame(hero(), delay=3), frame(hero(-23), delay=3)], True, feet, body),
        'hurt': Anim([frame(hero(-21), delay=4)], False, feet, body),
        'guard': Anim([frame(hero(-20))], True, feet, body),
        'jump': Anim([frame(hero(-24))], True, feet, body),
        'attack': Anim([frame(hero(), delay=2, end_tick=2) for _ in range(3)], False, feet, body),
        # The moves that ability flags open (up, back, lunge, down) are animations of their own.
        'up': Anim([frame(hero(-24), delay=2) for _ in range(3)], False, feet, body),
        'back': Anim([frame(hero(), delay=2) for _ in range(3)], False, feet, body),
        'lunge': Anim([frame(hero(), delay=2) for _ in range(3)], False, feet, body),
        'down': Anim([frame(hero(-20), delay=2) for _ in range(3)], False, feet, body),
        'swap': Anim([frame(hero(), delay=2), frame(hero(-24), delay=2)], False, feet, body),
        'skid': Anim([frame(hero(-21), delay=2), frame(hero(), delay=2)], False, feet, body),
        'death': Anim([frame(hero(-18), delay=4), frame(hero(-12), delay=4)], False, feet, body),
        'dash': Anim([frame(hero(), delay=2, end_tick=2), frame(hero(-23), delay=2, end_tick=2)], True, feet, body),
        'swing': Anim(swing, False),
        'spark': Anim(spark, False),
        'poof': Anim(poof, False),
    }
    data12, a = anim_file([(0, 0), (1, 0), (2, 0)], h12, {'poof': 101})
    put(12, data12)

    # File 13: the monster (sheet drawn with the palette of spriteIndex) and the items.
    mbox = (-7, -10, 14, 10)
    mon = lambda dy=-14: ((0, 3, -8, dy),)
    m13 = {
        'm_idle': Anim([frame(mon(), delay=4), frame(mon(-15), delay=4)], True, mbox),
        'm_walk': Anim([frame(mon(), delay=2), frame(mon(-16), delay=2)], True, mbox),
        'm_hurt': Anim([frame(mon(-13), delay=4)], False, mbox),
        'm_attack': Anim([frame(mon(), delay=3), frame(mon(-16), delay=3),
                          frame(mon(-12), (( 2, -14, 18, 14),), delay=3), frame(mon(-12), ((2, -14, 18, 14),), delay=3)],
                         False, mbox),
        'm_death': Anim([frame(mon(-10))], True, mbox),
        'chest': Anim([frame(((1, 5, -8, -14),))], True, (-8, -12, 16, 12)),
        'item': Anim([frame(((1, 4, -6, -12),), ((-6, -10, 12, 10),))], True),
        'door': Anim([frame(((1, 5, -8, -8),))], True, (-8, -8, 16, 16)),
        'door_open': Anim([frame()], False),
    }
    data13, b = anim_file([(0x80 | 3, 0), (4, 0)], m13, {})
    put(13, data13)

    # animTable: transforms per direction, the hero's frames, effects, the monster row at 60, the
    # item rows at 70, the hero overlays at 167 + 10 * hero + state, dash and the reduced walk.
    t = [-1] * 298
    t[0:4] = [0, 0, 0, 2]
    t[29:45] = [a['idle'], a['walk'], a['hurt'], a['guard'], a['jump'], a['attack'], a['attack'], a['attack'],
                a['up'], a['back'], a['lunge'], a['down'], a['swap'], a['skid'], -1, a['death']]
    t[45:50] = [a['spark']] * 5
    t[60:68] = [b['m_idle'], b['m_walk'], b['m_hurt'], -1, -1, b['m_attack'], -1, b['m_death']]
    t[70:74] = [b['chest'], b['item'], b['door'], b['item']]
    for h in range(2):
        for s in (2, 3, 4, 5, 6, 7, 8):
            t[167 + 10 * h + s] = a['swing']
    t[281] = a['dash']
    t[297] = a['walk']
    put(5, shorts(t))

    # The monster type: sprite set 4, row 51 (+9 = 60), sight 80, reach 22, speed 2, no guard,
    # level 1, attack every 16 ticks, solid, hurts, hittable; no overlay, child or spawn offset.
    # An actor keeps its type id when its slot turns into an effect, and the hero's passes read
    # these rows for every actor, so there is a row for each type id in use (items go up to 10).
    put(1, shorts([4, 51, 80, 22, 2, 0, 1, 1, 0x0B, -1, -1, 0, 0] + ([0] * 9 + [-1, -1, 0, 0]) * 10))
    put(2, ints([2, 6, 0, 0x20C] + [0] * 40))  # defence, attack, hitFlags, behaviour: walks, knocked back, attack A
    # Items: 0 chest, 1 the second hero's token, 2 key, 3 door (needs saveState[47]), 10 money.
    items = [[4, 61, 0x09, -1, -1], [4, 62, 0x04, -1, -1], [4, 62, 0x04, -1, -1], [4, 63, 0x09, 47, b['door_open']]]
    items += [[4, 62, 0x04, -1, -1]] * 6 + [[4, 64, 0x04, -1, -1]]
    put(3, shorts(sum(items, [])))
    tile = [[0] * 2 for _ in range(11)]
    tile[0][0] = 0x4000000
    tile[3][0] = 0x8000
    put(4, ints(sum(tile, [])))
    attack = [0] * 132
    for s in range(10):
        attack[72 + 6 * s:78 + 6 * s] = [2, 0, 1, 0, 0, 0]
    put(6, shorts(attack))
    piece = [0] * 104 + [0xFF] * 64
    piece[0:11] = [0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 255, 200]
    piece[11:22] = [1, 0, 0, 0, 0, 0, 0, 0, 0, 200, 255]
    for k in range(2, 10):
        piece[11 * k] = 0xFF
    piece[104:108] = [2, 0xFF, 0xFF, 9]
    piece[108:112] = [10, 0xFF, 0xFF, 0]
    put(7, raw_bytes(piece))
    put(8, raw_bytes([0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2]))
    put(9, shorts([12, -1, 12, -1, 12, -1, 12, -1, 13, 10]))

    # Colours for Game's UI: menu, cursor, HUD, hp, energy, enemy bar, dust, two sparks, panel.
    put(297, ints([0x102040, 0x3060C0, 0x202020, 0xE03030, 0x30C0E0, 0xE0A000, 0xA0A0A0, 0xFFFF80,
                   0xFFC040, 0x204080]))

    # Font: 6x8 cells, 16 a row; every code from 32 up has a glyph advancing 6 pixels.
    put(33, png(96, 128, (255, 255, 255)))
    glyphs = bytearray(516)
    glyphs[1:4] = bytes([6, 8, 16])
    for c in range(32, 256):
        glyphs[4 + 2 * c] = c - 32 if c < 128 else c - 128
        glyphs[5 + 2 * c] = 7
    put(319, struct.pack('<I', len(glyphs)) + bytes(glyphs))

    put(294, text(['NEW GAME', 'CONTINUE', 'LEAVE', 'LV', 'A NEW HERO JOINS', 'KNIGHT', 'ARCHER', 'PAUSED']))
    put(206, text(['An old sign: the key lies to the west. The door is beyond the east exit, in the room to the north.']))
    put(207, text(['A voice behind the door calls for help.']))
    put(244, text(['It is locked. A key would open it.']))
    put(245, text(['GAME OVER']))

    maps()


# ---- Maps ----
# '#' wall, anything else floor. S start (portal id), E/W exits, A arrival, ! marker, M monster,
# C chest, K key, $ money, H the second hero's token, D door.

MAP0 = """
####################
#..................#
#..................#
#...##.......##....#
#...##.......##....#
#..................#
#........M.......A.E
#................A.E
#..................#
#....C......M......#
#..................#
#...........##.....#
#..K........##..$..#
#.....!!...........#
#..S..!!...........#
####################
"""

MAP1 = """
################
#.....#........#
#..H..#........#
#.....D........#
#######........#
W.A............#
W.A....M.......#
#..............#
#.......M......#
#..............#
#....!!........#
#....!!........#
#..............#
################
"""


def cells(text_map, ch):
    rows = [r for r in text_map.strip('\n').split('\n')]
    return [(x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == ch]


def rect(cs):
    xs = [c[0] for c in cs]
    ys = [c[1] for c in cs]
    return min(xs) * 16, min(ys) * 16, (max(xs) - min(xs) + 1) * 16, (max(ys) - min(ys) + 1) * 16


def entry(word, r):
    x, y, w, h = r
    return struct.pack('>HHHBB', word, x // 2, y // 2, w // 2, h // 2)


def floor_rects(grid):
    """Covers the floor with rectangles: runs of a row, merged down while the next row has the
    same run."""
    h, w = len(grid), len(grid[0])
    done = [[False] * w for _ in range(h)]
    out = []
    for y in range(h):
        x = 0
        while x < w:
            if grid[y][x] == '#' or done[y][x]:
                x += 1
                continue
            x1 = x
            while x1 < w and grid[y][x1] != '#' and not done[y][x1]:
                x1 += 1
            y1 = y + 1
            while y1 < h and all(grid[y1][i] != '#' and not done[y1][i] for i in range(x, x1)):
                y1 += 1
            for yy in range(y, y1):
                for xx in range(x, x1):
                    done[yy][xx] = True
            out.append((x * 16, y * 16, (x1 - x) * 16, (y1 - y) * 16))
            x = x1
    return out


def one_map(map_id, text_map, exit_word, arrival_word, start, marker, spawns):
    grid = text_map.strip('\n').split('\n')
    cols, rows = len(grid[0]), len(grid)
    # Map file: tiles 0 (floor), one attribute bit a cell: 1 leaves the cell empty (a wall).
    bits = ''.join('1' if c == '#' else '0' for r in grid for c in r)
    bits += '0' * (-len(bits) % 8)
    attrs = bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
    put(16 + map_id, struct.pack('<I', 0x504C4159) + bytes(4) + bytes([cols, rows, 1, 8, 16, 16, 0])
        + bytes(cols * rows) + attrs)
    zone = [entry(0x0000, r) for r in floor_rects(grid)]
    exit_ch, arr_ch = ('E', 'A') if map_id == 0 else ('W', 'A')
    zone.append(entry(exit_word, rect(cells(text_map, exit_ch))))
    zone.append(entry(arrival_word, rect(cells(text_map, arr_ch))))
    if start:
        zone.append(entry(start, rect(cells(text_map, 'S'))))
    zone.append(entry(marker, rect(cells(text_map, '!'))))
    for ch, kind, typ in spawns:
        for c in cells(text_map, ch):
            zone.append(entry(0xE000 | kind << 8 | typ, rect([c])))
    zone_chunk = struct.pack('<II', 0x5A4F4E45, 9 + 8 * len(zone)) + bytes([len(zone)]) + b''.join(zone)
    layr = bytes([0]) + struct.pack('>H', 16 + map_id) + bytes([18]) + zone_chunk
    layr_chunk = struct.pack('<II', 0x4C415952, 8 + len(layr)) + layr
    put(14 + map_id, struct.pack('<I', 0x4C594D47) + bytes(4) + bytes([0, 1]) + layr_chunk
        + struct.pack('<II', 0x454E4420, 8))


def maps():
    # An exit's low 9 bits name the arrival portal, whose map is in bits 4-8; bits 9-10 are the
    # facing. Arrival entries carry 0x1000.
    one_map(0, MAP0, 0x4000 | 1 << 9 | (1 << 4 | 1), 0x4000 | 0x1000 | 3 << 9 | (0 << 4 | 1),
            0x4000 | 0x1000 | 2 << 9 | 0, 0xA000 | 0x1000 | 0,
            [('M', 1, 0), ('C', 3, 0), ('K', 3, 2), ('$', 3, 10)])
    one_map(1, MAP1, 0x4000 | 3 << 9 | (0 << 4 | 1), 0x4000 | 0x1000 | 1 << 9 | (1 << 4 | 1),
            0, 0xA000 | 0x1000 | 1,
            [('M', 1, 0), ('H', 3, 1), ('D', 3, 3)])


if __name__ == '__main__':
    main()
