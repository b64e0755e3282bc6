#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: /hdr, the string
pack /strings/0-1.txt, /moregames, sounds 9-22, images 23-25, the banks 26-29 and the 105 frame
sets of AssetTable (resources 30-232). Level data 233-464 is not written here. The formats are the
README's "Data formats" and FrameSet's: a frame set is a header resource (short frame count; per
frame short w, h, ox, oy, then short part count and per part short dx, dy; short animation count;
per animation short step count, then per step short frame and short duration in ticks) and a data
resource (one int 0xRRGGBB per frame), all big-endian. A frame has no parts unless a caller of
FrameSet.getPartPosition reads them: frame 1 of the world maps (one per level slot) and frame 9 of
the gem sets. Every frame is a plain rectangle of one flat colour. Run: python3 data/make_resources.py
"""
import colorsys
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 320, 240  # the screen GameCore lays out for


def put(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)


def hsv(h, s=0.8, v=0.95):
    r, g, b = colorsys.hsv_to_rgb(h % 1.0, s, v)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def dim(c, k=0.35):
    return sum(int(((c >> s) & 255) * k) << s for s in (16, 8, 0))


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + bytes((rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ---- frames: F(w, h, anchor, colour); the anchor places the rectangle around the draw point ----
ANCHORS = {'tl': (0, 0), 'tc': (-.5, 0), 'tr': (-1, 0), 'cl': (0, -.5), 'c': (-.5, -.5),
           'bl': (0, -1), 'bc': (-.5, -1), 'br': (-1, -1)}


def F(w, h, a, c, parts=()):
    """A frame; parts are the (dx, dy) points getPartPosition gives relative to the draw point."""
    ox, oy = (int(ANCHORS[a][0] * w), int(ANCHORS[a][1] * h)) if isinstance(a, str) else a
    return (w, h, ox, oy, c, tuple(parts))


def A(frames, dur=2):
    """An animation: its steps' frames, each shown dur ticks."""
    return [(f, dur) for f in frames]


def header(frames, anims):
    b = struct.pack('>h', len(frames))
    for f in frames:
        b += struct.pack('>hhhhh', *f[:4], len(f[5])) + b''.join(struct.pack('>hh', *p) for p in f[5])
    b += struct.pack('>h', len(anims))
    for a in anims:
        b += struct.pack('>h', len(a)) + b''.join(struct.pack('>hh', *s) for s in a)
    return b


def colours(frames):
    return b''.join(struct.pack('>i', f[4]) for f in frames)


def seq(n, w, h, a, cols):
    return [F(w, h, a, cols[i % len(cols)]) for i in range(n)]


# ---- palette ----
UI, UI2, EDGE, GOLD, RED, GREEN, GREY = 0x2A1706, 0x4A2E10, 0xB3951F, 0xFFD700, 0xC02020, 0x30B040, 0x707070
_L = (0, 64, 128, 192, 255)
_CAND = [(r, g, b) for r in _L for g in _L for b in _L if max(r, g, b) >= 192]
_PICK = [(255, 0, 0)]  # gems 0..33: each next colour the one farthest (RGB) from those taken
while len(_PICK) < 34:
    _PICK.append(max(_CAND, key=lambda c: (min(sum((x - y) ** 2 for x, y in zip(c, p)) for p in _PICK), c)))
GEM = [r << 16 | g << 8 | b for r, g, b in _PICK]


def gem(g):
    """Gem g (set 45 + g), drawn at its cell's top left: F0 the gem, F1-F5 sizes for the
    animations, F9 the HUD icon of a found collectible, F28 its slot not yet found. All slots are
    drawn at one point, so a collectible's icons sit at its place in its group of 4, 13 px apart.
    F9's one part is the icon's centre, where BattleEffect (type 3) plays set 79's pop over it."""
    c, slot = GEM[g], (13 * ((g - 18) % 4) if g >= 18 else 0, 0)
    fr = [F(16, 16, (3, 3), c), F(12, 12, (5, 5), c), F(20, 20, (1, 1), c), F(14, 14, (4, 4), c),
          F(10, 10, (6, 6), c), F(6, 6, (8, 8), c)] + [F(16, 16, (3, 3), c)] * 3
    fr += [F(12, 12, slot, c, [(slot[0] + 6, slot[1] + 6)])]
    fr += [F(16, 16, (3, 3), c)] * 18 + [F(12, 12, slot, dim(c))]
    an = [A([0, 2], 3), A([0, 1], 3), A([0, 2, 0, 1], 4), A([0, 1, 3, 4, 5], 2), A([0, 2, 0], 2),
          A([0, 1, 3, 4, 5, 4, 3, 1], 1), A([0, 1, 3], 2), A([9, 9, 9, 9], 2)]
    return fr, an


def cellanim(n, base):
    """A cell animation set drawn at the cell's top left: n animations of 4 frames."""
    fr = [F(22, 22, 'tl', hsv(base + k * 0.07, 0.6, 0.7)) for k in range(4)]
    return fr, [A([0, 1, 2, 3], 2)] * n


def effect(n, sizes, c, anchor=None):
    """A cell effect: frames of the given sizes centred on the cell (drawn at its top left)."""
    fr = [F(s, s, anchor or (11 - s // 2, 11 - s // 2), c if k % 2 == 0 else dim(c, 0.7))
          for k, s in enumerate(sizes)]
    return fr, [A(range(len(sizes)), 2)] * n


def board(frames):
    """A board-frame set (shared data 198): frame 3k + n for level k, n 0 plain, 1 overlay, 2
    blink; each covers an 8 x 8 board of 22 px cells and a 4 px rim, centred on the board."""
    return [F(184, 184, 'c', BOARD[i % 3]) for i in range(frames)], []


BOARD = [0x3A2A5A, 0x5A4A8A, 0xC8C8F0]
STRIP = [hsv(k / 8, 0.7, 0.9) for k in range(8)]

SETS = {
    # soft keys: F0/F1 key bases, F2-F6 labels of values 0..4, F7 counter base, F8 its icon,
    # F9/F10 toggle on/off
    0: ([F(48, 15, 'tl', UI2), F(48, 15, 'tl', UI2)] + [F(30, 7, (9, 4), hsv(k / 5, 0.6)) for k in range(5)]
        + [F(52, 20, 'tl', UI2), F(12, 12, (0, 4), GOLD), F(30, 7, (9, 4), GREEN), F(30, 7, (9, 4), RED)], []),
    # loading sprite: three animations of 30 px stripes (7, 7 and 8 steps)
    104: (seq(8, 30, 24, 'tl', STRIP), [A(range(7), 1), A(range(1, 8), 1), A(range(8), 1)]),
    # misc UI: F0 top bar, F1 bottom bar, F2/F3 scroll arrows down/up, F4/F5 empty/full star, F6
    # spare, F7 loading-panel top
    6: ([F(W, 18, 'tl', UI), F(W, 15, 'bl', UI), F(8, 5, (0, -3), EDGE), F(8, 5, (0, -2), EDGE),
         F(22, 13, 'tl', GREY), F(22, 13, 'tl', GOLD), F(8, 8, 'tl', GREY), F(W, 28, 'tl', UI)], []),
    # menu panel pieces and gauge tiles (F6, F7, F10 spare)
    7: ([F(193, 6, 'bl', EDGE), F(193, 6, 'tl', EDGE), F(193, 6, 'bl', EDGE), F(193, 6, 'tl', EDGE),
         F(304, 6, 'bl', EDGE), F(304, 6, 'tl', EDGE), F(8, 8, 'tl', GREY), F(8, 8, 'tl', GREY),
         F(4, 20, 'tl', EDGE), F(5, 20, 'tl', EDGE), F(8, 8, 'tl', GREY), F(193, 20, 'tl', UI2),
         F(302, 14, 'tl', 0x24355E), F(8, 6, 'c', GOLD), F(8, 6, 'c', GOLD), F(6, 6, (-6, 0), EDGE),
         F(16, 6, 'tl', EDGE), F(4, 16, 'tl', EDGE), F(16, 6, 'tl', 0x8C6A14), F(10, 14, 'tl', EDGE)], []),
    8: ([F(400, H - 18 - 15, 'tl', 0x10203A)], []),  # menu backdrop, scrolled sideways
    # icons: F0/F1 world open/locked banner, F2 medal slot, F3 spare, F4 silver medal, F5 quest
    # note, F6 gold medal, F7-F10 label arrows, F11 big lock, F12-F15 choice arrows, F16-F19 page
    # and row arrows, F20/F21 hourglass empty/full (F21 also the score icon), F22 bronze medal, F23
    # star, F24 small lock, F25 done mark, F26/F27 variant bars
    9: ([F(120, 16, 'tc', GREEN), F(120, 16, 'tc', RED), F(20, 20, 'tl', GREY), F(20, 20, 'tl', GREY),
         F(20, 20, 'tl', 0xC0C0C0), F(24, 16, 'tl', 0x9060C0), F(20, 20, 'tl', GOLD)]
        + [F(12, 18, 'tl', c) for c in (EDGE, GOLD, EDGE, GOLD)]
        + [F(30, 36, 'c', RED)] + [F(10, 14, 'c', c) for c in (EDGE, EDGE, GOLD, GOLD)]
        + [F(12, 10, 'c', EDGE), F(12, 10, 'c', EDGE), F(10, 8, 'c', EDGE), F(10, 8, 'c', EDGE),
           F(10, 14, 'tl', GREY), F(10, 14, 'tl', GOLD), F(20, 20, 'tl', 0xCD7F32), F(12, 12, 'tl', GOLD),
           F(10, 12, 'tl', RED), F(12, 12, 'tl', GREEN), F(140, 16, 'tc', 0x6A5A2A), F(140, 16, 'tc', 0x8A7A2A)], []),
    10: ([F(60, 60, 'tc', hsv(k / 4 + 0.1, 0.5, 0.9)) for k in range(4)], []),  # quick-play avatars
    # shop table: top, row, bottom, point icon, foot
    11: ([F(200, 15, 'tl', UI2), F(200, 25, 'tl', UI), F(200, 12, 'tl', UI2), F(10, 10, (0, 2), GOLD),
          F(30, 8, 'tl', EDGE)], []),
    12: effect(1, (8, 14, 20, 14), 0xE0E0E0),  # puff
    # alert timer: F0 icon, F1 segment; A0 the alert animation
    13: ([F(16, 16, 'tl', RED), F(6, 8, 'tl', 0xFF8040), F(16, 16, 'tl', 0xFF8080)], [A([0, 2], 3)]),
    14: ([F(8, 8, (7, 1 + k), GOLD) for k in range(4)], [A([0, 1, 2, 3]), A([3, 2, 1, 0])]),  # hint arrows
    # HUD panels: F0 score, F1 collectibles, F2 XP/goal, F3-F8 combo badge, F9-F11 spare, F12-F15
    # versus side panels, F16 timer icon, F17 the combo flash of A0
    15: ([F(92, 22, 'tl', UI2), F(60, 22, 'tl', UI2), F(90, 20, 'tl', UI2)]
         + [F(28, 22, 'tl', hsv(k / 6, 0.7, 0.8)) for k in range(6)] + [F(8, 8, 'tl', GREY)] * 3
         + [F(50, 40, 'tl', c) for c in (0x3050A0, 0x5070C0, 0xA03030, 0xC05050)]
         + [F(14, 14, 'tl', EDGE), F(28, 22, 'tl', 0xFFFFFF)], [A([17, 3], 2)]),
    # time bar: F0/F1 backgrounds, F2-F5 segments, F6-F9 clock, F10/F11 tick flash, F18-F20 2 px bar
    16: ([F(100, 14, 'tl', UI2), F(100, 14, 'tl', RED)]
         + [F(6, 8, 'tl', c) for c in (0x3AB0E3, 0x3AB0E3, 0xFF8040, RED)]
         + [F(12, 12, 'tl', hsv(k / 4, 0.4)) for k in range(4)] + [F(6, 8, 'tl', 0xFFFFFF), F(6, 8, 'tl', GOLD)]
         + [F(2, 2, 'tl', GREY)] * 6 + [F(2, 6, 'tl', 0x3AB0E3), F(2, 6, 'tl', GREEN), F(2, 6, 'tl', RED)],
         [A([6, 7]), A([10, 11, 10]), A([8, 7]), A([9, 6])]),
    # player cursor: a strip under the cell (F3: the slot cursor of the menu, under the slot);
    # A0-A6 and, with the timer flag, A7-A13
    17: ([F(22, 3, (0, 19), c) for c in (GOLD, 0xFF9900, 0xFFFFFF)] + [F(20, 4, (0, 21), GOLD)]
         + [F(22, 3, (0, 19), c) for c in (0x00E0E0, RED, GREEN, 0xFF40FF, 0xC000C0)],
         [A([0, 1], 4), A([0, 2], 4), A([0]), A([0]), A([4, 4]), A([5, 5, 5, 5]), A([2, 0])]
         + [A([7, 8], 4), A([7, 2], 4), A([7]), A([7]), A([4, 7]), A([5, 5, 5, 5]), A([2, 7])]),
    # combo digits 0-9 (F10 spare, F11 the 'x' mark)
    18: ([F(6, 8, 'tl', hsv(k / 10, 0.5)) for k in range(10)] + [F(6, 8, 'tl', GREY), F(6, 8, 'tl', 0xFFFFFF)], []),
    # number font: digits 0-9, F10 ':', F11 '+' and the '>99' mark, F12 spare, F13 '-'
    19: ([F(8, 10, 'tl', hsv(k / 10, 0.75)) for k in range(10)]
         + [F(4, 10, 'tl', 0xFFFFFF), F(16, 10, 'tl', 0xFFFFFF), F(4, 10, 'tl', GREY), F(6, 10, 'tl', RED)], []),
    33: ([F(22, 22, 'tl', hsv(k / 9 + 0.03, 0.45, 0.45)) for k in range(9)], []),  # cell types 0..8
    34: cellanim(1, 0.0), 36: cellanim(4, 0.3), 37: cellanim(6, 0.45), 38: cellanim(3, 0.6),
    39: cellanim(6, 0.75), 40: cellanim(3, 0.9),
    # type-2 cells: F0 the overlay strip drawn over a gem, F1-F4 the 22 px animation frames
    35: ([F(22, 4, 'tl', 0xA0E0FF)] + cellanim(0, 0.55)[0], [A([1, 2, 3, 4]), A([4, 3, 2, 1])]),
    41: effect(1, (22, 16, 10, 4), 0xFFA040),  # crush
    # the gem burst ends before the matched cell's 8-tick animation, as a match must be cleared
    # before its cell is idle again and the board looks for matches
    42: effect(1, (8, 14, 8), 0xFFFFA0), 43: effect(1, (4, 8, 4), 0xA0FFFF),
    44: effect(1, (10, 6, 10), 0xFFA0FF),  # sparkles
    79: ([F(8 + 4 * k, 8 + 4 * k, 'c', 0xFFFFFF if k % 2 else GOLD) for k in range(4)],
         [A([0, 1, 2, 3]), A([0, 1, 2, 3, 2, 1])]),  # collectible pop; A1 centred on the HUD slot
    80: ([F(16, 16, (3, 3), GOLD), F(12, 12, (5, 5), GOLD)], [A([0, 1] * 4, 1)]),  # fly to the HUD
    81: ([F(W, 8, 'tl', c) for c in (0x805020, 0xA07030, 0x604010)], [A([0, 1]), A([1, 2]), A([2, 0])]),
    # story and versus figures: F0 versus panel, F1 story figure (right edge, above the panel),
    # F2 hint/completion figure (feet on the point)
    88: ([F(40, 60, 'tc', 0x3070C0), F(80, 80, 'br', 0x3070C0), F(50, 60, 'bc', 0x50A0E0)], []),
    92: ([F(120, 80, 'tc', RED), F(120, 80, 'tc', GREEN)], []),  # gallery frame: locked, open
    # tip figure: F0 box corner, F1-F7 one figure per animation A0-A6
    98: ([F(8, 8, 'tl', EDGE)] + [F(16, 16, 'c', hsv(k / 7, 0.5)) for k in range(7)],
         [A([1 + k, 1 + k], 4) for k in range(7)]),
    99: (seq(16, 10, 10, 'c', [hsv(k / 16, 0.3) for k in range(16)]), [A(range(16))]),  # backdrop layers
    100: ([F(12, 8 - k, 'c', 0xE0E0E0) for k in range(5)], [A(range(5))]),
    101: (seq(15, 12, 12, 'c', [hsv(k / 15, 0.5, 0.8) for k in range(15)]),
          [A(range(n)) for n in (7, 9, 3, 8, 13, 15, 2)]),
    # slot markers: default, locked, variant 2 done, done, cursor (drawn first, under the marker)
    102: ([F(14, 14, 'c', c) for c in (0x6080A0, RED, GOLD, GREEN)] + [F(24, 24, 'c', 0xFFFF00)], []),
    103: ([F(90, 4, 'tc', 0xFFFFC0)], []),  # gallery glow
}
# World maps: MainMenuScreen draws F0 (240 x 84, centred, top at y 52) for world w from set
# MAP_SET[w]; F1's width (20) is the slot box, and F1's part k the top left of slot k's box,
# relative to F0's top left. The slot marker and cursor (set 102) are centred on the box, the
# cursor strip (set 17 F3) runs under it. One part per slot of the world's larger levelLimits
# entry (6, 7, 7, 7, 8); placed so that the slotNeighbors links roughly point the way they go.
MAP_SET = (4, 1, 5, 3, 2)
SLOTS = (
    [(196, 2), (66, 2), (16, 2), (76, 30), (116, 44), (176, 58)],
    [(40, 2), (110, 2), (50, 30), (180, 24), (120, 40), (20, 50), (90, 58)],
    [(20, 2), (120, 2), (50, 26), (100, 34), (170, 30), (150, 58), (20, 50)],
    [(20, 2), (70, 16), (150, 2), (150, 30), (80, 44), (110, 58), (180, 58)],
    [(10, 2), (150, 2), (80, 2), (30, 30), (170, 30), (100, 30), (130, 50), (200, 58)],
)


def slot_box(p):
    """What is drawn for a slot at p: the 24 px cursor centred on the box, the strip under it."""
    return p[0] - 2, p[1] - 2, p[0] + 22, p[1] + 25


for w, slots in enumerate(SLOTS):
    boxes = [slot_box(p) for p in slots]
    assert all(0 <= x0 and 0 <= y0 and x1 <= 240 and y1 <= 84 for x0, y0, x1, y1 in boxes), w
    assert all(a[2] <= b[0] or b[2] <= a[0] or a[3] <= b[1] or b[3] <= a[1]
               for i, a in enumerate(boxes) for b in boxes[:i]), w
    s = MAP_SET[w]
    SETS[s] = ([F(240, 84, 'tc', hsv(s / 5, 0.4, 0.5)), F(20, 20, 'tl', hsv(s / 5, 0.4, 0.7), slots)], [])
for s in range(20, 26):  # level backgrounds, whole screen
    SETS[s] = ([F(W, H, 'tl', hsv(s / 6, 0.5, 0.25))], [])
for s, n in ((26, 18), (27, 21), (28, 21), (29, 21), (30, 24), (31, 12), (32, 36), (97, 61)):
    SETS[s] = board(n)
for g in range(34):
    SETS[45 + g] = gem(g)
for s in (89, 90, 91):  # versus right panel F0, story portrait F1 (mirrored to the left edge)
    SETS[s] = ([F(40, 60, 'tl', hsv(s / 3, 0.6, 0.7)), F(80, 80, 'br', hsv(s / 3, 0.6, 0.7))], [])
for s in range(93, 97):  # gallery items 0-3 (drawn from their left edge)
    SETS[s] = ([F(100, 60, 'tl', hsv(s / 4, 0.6, 0.8))], [])
for s in range(82, 88):  # gallery items 17-22 (centred)
    SETS[s] = ([F(80, 60, 'tc', hsv(s / 6 + 0.05, 0.6, 0.8))], [])
BANKS = {26: ([F(W, H, 'tl', 0x402060)], []),  # title screen
         28: ([F(160, 80, 'c', 0xFFFFFF)], [])}  # second splash, on blue

HDR = [34, 76, 78, 80, 82, 84, 30, 36, 38, 42, 40, 168, 186, 188, 180, 170, 192, 182, 184, 166, 94, 92,
       90, 88, 86, 96, 201, 202, 203, 204, 205, 200, 199, 194, 196, 207, 213, 211, 209, 215, 217, 231, 223,
       219, 221] + list(range(164, 97, -2)) + [225, 227, 229, 52, 54, 56, 58, 60, 62, 172, 174, 176, 178,
                                               64, 70, 68, 74, 72, 206, 190, 46, 48, 50, 44, 66, 32]
DAT = [198 if 199 <= h <= 206 else h + 1 for h in HDR]  # AssetTable's headerResources, paletteResources

# ---- strings: id -> role; a range entry uses {n} for the position in it ----
ROLES = [
    (0, 'String 0 (unused)'), (6, 'Loading...'), (7, 'Title: press any key'),
    (8, 'Sound on? (yes / no)'), (9, 'Main menu'), (10, 'Resume game'), (13, 'Restart level'),
    (14, 'Exit game'), (15, 'Exit prompt text|Quit the game?'), (16, 'Game modes'), (17, 'Quick play'),
    (19, 'About page'), (20, 'About page text|Version %0'), (22, 'More games'), (23, 'Setting: sound'),
    (24, 'Setting: vibration'), (25, 'Reset progress'), (26, 'state: on'), (27, 'state: off'),
    (28, 'Reset prompt text|Erase all progress?'), (32, 'World 1 name'), (29, 'World 2 name'),
    (33, 'World 3 name'), (31, 'World 4 name'), (30, 'World 5 name'), (34, 'Row: silver quest'),
    (35, 'Row: gold quest'), (36, 'Hidden quest'), (37, 'Puzzle %0'), (40, 'Banner: goal|reached'),
    (41, 'Banner: no moves|shuffle'), (42, 'Banner: level|failed'), (43, 'Shop item 1'),
    (46, 'Shop item 2'), (44, 'Shop item 3'), (47, 'Shop points:'), (49, 'Banner 1 second line'),
    (50, 'Fail banner second line'), (51, 'New quest'), (52, 'Continue quest'),
    (53, 'New quest prompt|Restart this quest?'), (54, 'Puzzle mode'), (55, 'Speed mode'),
    (56, 'Gallery'), (57, 'Settings'), (58, 'Help page'), (59, 'Help text|Keys: %0, %1'),
    (60, 'Level goal'), (61, 'Goal line:'),
    ((62, 151), 'Goal/description text {i} (level data)'),
    ((152, 155), 'Quick play style {n1} description'),
    ((156, 286), 'Story text {i} (level data)'),
    ((322, 333), 'Story text {i} (level data)'), ((403, 430), 'Story text {i} (level data)'),
    ((317, 321), 'Puzzle mode world {n1} text'), (431, 'Story title'), (432, 'Result: score'),
    (434, 'Result: total'), (435, 'Result: progress'), (436, 'Quick play goal text'),
    ((439, 442), 'Avatar {n1}'), ((443, 445), 'Pace {n1}'), (446, 'Goal panel: cells left'),
    ((447, 450), 'Style {n1}'), ((451, 462), 'Tip {i}: tutorial text'), (464, 'Tip 464: tutorial text'),
    ((467, 473), 'Combo milestone {n1}!'), (474, 'Goal panel: hits left'),
    (475, 'Goal panel: pieces left'), (476, 'Setting: tips'), (477, 'Quest goal'),
    (478, 'Result: goal count'), (479, 'Result: collectibles'), (480, 'Result: moves'),
    (481, 'Result: versus'), (482, 'Result: difference'), (483, 'Result: blanks'),
    (484, 'Result: time'), (486, 'Versus: you win'), (487, 'Versus: you lose'), (488, 'Versus: draw'),
    (489, 'Gallery prompt'), (490, 'Gallery prompt text|New picture unlocked'), (491, 'Records total:'),
    ((493, 503), 'Record {n1} name'), (504, 'Records'), ((505, 515), 'Record {n1} description'),
    (516, 'Goal summary'), (517, 'Restart prompt text|Restart this level?'), (519, 'Quest note line 2'),
    (520, 'Slot screen ticker text'), (521, 'Pace heading'), (522, 'Time warning|60 s left'),
    (523, 'Time warning|30 s left'), (524, 'Time warning|10 s left'), (525, 'goal type 0: %0'),
    (526, 'goal type 1: %0'), (527, 'goal type flag 4: %0'), (528, 'goal type 5: %0'),
    (529, 'goal type 6: %0'), (530, 'Dialog: all marked cells cleared'), (531, 'Dialog: move target reached'),
    (532, 'Dialog: all 4 collectibles found'), (533, 'Quest mode intro story'),
    (534, 'Final world story'), (535, 'Puzzle mode intro story'), (536, 'Difficulty 2 story'),
    (537, 'Speed mode intro story'), (538, 'Difficulty 3 story'), (539, 'Story (more)'),
    ((540, 545), 'World 1 level {n1}'), ((546, 552), 'World 2 level {n1}'),
    ((553, 559), 'World 3 level {n1}'), ((560, 566), 'World 4 level {n1}'),
    ((567, 574), 'World 5 level {n1}'), (575, 'Locked world text|Finish the worlds before'),
    ((576, 582), 'Tip {i}: tutorial text'), (583, 'Puzzle ticker line 2'),
    (584, 'Puzzle ticker: step %0 in %1 s'), (585, 'Puzzle ticker: final'),
    (586, 'Score ticker line 2'), (587, 'Score ticker: %0 points, step %1'),
    (588, 'Score ticker: final'), (589, 'Completion %0%'), (590, 'World locked'),
    (591, 'Puzzle mode instructions|Keys: %0, %1'), (592, 'Speed mode instructions|Key: '),
    (593, 'Quest mode instructions|Keys: %0, %1'), (594, 'Quick play instructions|Key: '),
    (595, 'Back to mode menu'), (596, 'Next world unlocked: '), (597, 'Combo x%0!'),
    (598, 'Combo second line'), (599, 'Banner: quest|failed'), (600, 'Banner: quest|reward'),
    (602, 'Banner 4 text'), (603, 'Banner 5 text'), (605, 'Puzzle ticker: first step %0 in %1 s'),
    (606, 'Score ticker: first %0 points, step %1'), (607, 'Result: time bonus'),
    (608, 'Result: no-hint bonus'), (611, 'Pause menu'), (612, 'Leave prompt text|Leave this level?'),
    (613, 'World 3 hidden quest description'), (614, '[left soft key]'), (615, '[right soft key]'),
]
for w, base in enumerate(range(287, 317, 6)):  # gridValues: slot text and completion per variant
    for k in range(6):
        ROLES.append((base + k, 'World %d %s text%s' % (w + 1, ('silver', 'gold', 'hidden')[k // 2],
                                                        ' completed' if k % 2 else '')))
for i in range(23):  # gallery: header, locked text, unlocked text
    ROLES += [(334 + 3 * i, 'Gallery item %d' % (i + 1)), (335 + 3 * i, 'Gallery item %d locked text' % (i + 1)),
              (336 + 3 * i, 'Gallery item %d unlocked text' % (i + 1))]


def strings():
    s = ['String %d (unused)' % i for i in range(616)]
    for key, text in ROLES:
        lo, hi = key if isinstance(key, tuple) else (key, key)
        for i in range(lo, hi + 1):
            s[i] = text.format(i=i, n1=i - lo + 1)
    assert all(len(t) >= 6 and '\n' not in t for t in s)
    return ''.join(t + '\n' for t in s)


SOUNDS = {9: 20000, 10: 800, 11: 1500, 12: 1500, 13: 2500, 14: 600, 15: 600, 16: 1000, 17: 2500,
          18: 2000, 19: 300, 20: 1200, 21: 500, 22: 500}


def main():
    put('hdr', 'English\n')
    put('strings/0-1.txt', strings())
    put('moregames', 'More game 1\nMore game 2\n')
    for i, ms in SOUNDS.items():
        put('res/%d' % i, '%d\n' % ms)
    for i, (w, h, c) in {23: (200, 100, 0x1060C0), 24: (260, 240, 0xC06010), 25: (260, 240, 0x10A060)}.items():
        put('res/%d' % i, png(w, h, c))
    shared = []
    for idx in range(105):
        fr, an = SETS[idx]
        put('res/%d' % HDR[idx], header(fr, an))
        if DAT[idx] == 198:
            shared = fr if len(fr) > len(shared) else shared
        else:
            put('res/%d' % DAT[idx], colours(fr))
    put('res/198', colours(shared))
    for hid, (fr, an) in BANKS.items():
        put('res/%d' % hid, header(fr, an))
        put('res/%d' % (hid + 1), colours(fr))


if __name__ == '__main__':
    main()
