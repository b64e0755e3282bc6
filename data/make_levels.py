#!/usr/bin/env python3
"""Writes the level resources 233-464 to src/main/resources/res/<id> (big-endian, as
ResourceStream).

A file is a row of records: a tag byte, then its payload. Which reader reads which tags
(any other byte is read by a reader as a 1-byte tag that does nothing):
  world file 233/252/274/296/318, tags 5 6 7 (gallery codes, s8) 8 (1 byte) 9 (u8 type, s32 count,
  s16 text):
    GameCore.loadLevelData 5-9, GameCanvas.readBonusGoal 5-9, GameCanvas.applyState's goal scan 5-9
    (variant 1).
  stage files, tags 0 (6) 1 (gem, weight) 2 (u8 type, s32 target) 3 (4 x s16 text ids:
  story, result, description, goal) 4 (s16 seconds) 10 (u8 type, u8 gem, s32 target)
  11 (3 x s32) 13 (u8 row, u8 col):
    GameCanvas.readLevelMap: all of them, to the end.
    GameCanvas.loadScene: mode 1 0 1 2 4, mode 2 0 10, mode 3 0 1 4; stops at the first 3.
    GameCanvas.readStoryTextId (story text): kind 1/2/3 as loadScene modes 1/2/3.
    GameCanvas.loadLevel (Quick Play): 0 1 4 11, until tag-11 record number = style; no end test.
    GameCanvas.applyState's goal scan (Quest slots 1, 2): 0 1 2, to the end; so after tag 2 no
    byte 2 may be read as a tag: order 0 0 1.. 2 4 3, seconds < 256 (its high byte 0 skips past
    tag 3).
  boards (GameCanvas.readGrid): 4 skipped bytes, width, height, then rows of cell types
  (0 plain, 1 blocked, 2 covered, -1 none; cellTypeFlags) or, for the Puzzle presets, gem ids
  (-1 empty).
Every file is checked below by walking it with each of its readers' tag tables.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
# String ids: level names 540.. (+ level) as stories; goal descriptions 152 (all gold),
# 155 (versus) as in Quick Play, 62 (Puzzle), 592 (Speed); goal texts 66/76 (Quest), 446/474
# (Puzzle), 93 (Speed); mode texts 317+ (Puzzle result), 537 (Speed story); hidden goal 477, 525
# (world 2).
NAMES = [540, 546, 553, 560, 567]
QUEST_LEVELS = [6, 7, 7, 7, 8]
GEMS = [0, 1, 2, 3, 4, 8, 9, 10, 11, 12]   # plain colour gems (flags 1 and 2)
GALLERY = [([0], [1], [2, 3]), ([4, 5], [6], [7, 8]), ([9, 10], [11], [12, 13]),
           ([14, 15], [16], [17, 18]), ([19], [20], [21, 22])]   # per world: Silver, Hidden, Gold
HIDDEN = 5                                 # hidden goal: a match group of 5 (versus: lead of 5)
VERSUS = {1: 2, 3: 3, 4: 4}                # world: goal type of its last Quest level
# Special gems and cells of a few Quest levels, Silver/Hidden and Gold alike: (world, level):
# (extra pool gems (gem, weight), goal type, board cells {(row, col): type}, negative = from the
# end).
# Gems 5 (coin) and 17 (+3 s) have flag 2 only: they come in refills, at most 5 coin gems at a time.
# Gems 18-33 (flag 32) are collectibles, one set of 4 (18-21, 22-25, ..): placed in rows 0-2, they
# fly to the HUD slots on reaching the bottom row; goal type 8 (levelTypeFlags flag 64) shows the
# slots.
# Cell type 1 is a block (flag 64, no gem); type 2 holds a gem of flag 8 (0-2) under an overlay that
# a match through it removes (-> type 0). Neither is grounded: the cursor skips them, gems do not
# fall through them, so they stand in the bottom row.
SPECIAL = {(1, 0): ([(5, 5), (17, 5)], 0, {}), (1, 1): ([(5, 5), (17, 5)], 0, {}),
           (2, 0): ([], 0, {(-1, 0): 1, (-1, -1): 1}), (2, 1): ([], 0, {(-1, 0): 1, (-1, -1): 1}),
           (2, 2): ([], 0, {(-1, 2): 2, (-1, -3): 2}), (3, 1): ([], 0, {(-1, 1): 2, (-1, -2): 2}),
           (3, 0): ([(18 + k, 1) for k in range(4)], 8, {}), (3, 2): ([(22 + k, 1) for k in range(4)], 8, {})}
PAYLOAD = {0: 6, 1: 2, 2: 5, 3: 8, 4: 2, 5: 1, 6: 1, 7: 1, 8: 1, 9: 7, 10: 6, 11: 12, 12: 4, 13: 2}

def rec(tag, fmt='', *v):
    return (tag, struct.pack('>' + fmt, *v))

def head(gems, n=10):
    return [rec(0, 'hhBB', 0, 0, 0, 0)] * 2 + [rec(1, 'bB', g, n) for g in gems]

def board(rows, cols=None, fill=0):
    rows = rows if cols is None else [[fill] * cols for _ in range(rows)]
    return bytes(4) + struct.pack('bb', len(rows[0]), len(rows)) + struct.pack('%db' % sum(map(len, rows)), *sum(rows, []))

def walk(data, table, stop=None, until=None):
    """The records a reader acts on: (tag, offset); stops at tag stop, or at the until-th tag 11."""
    pos, hits, n11 = 0, [], 0
    while pos < len(data):
        tag, pos = data[pos], pos + 1
        if tag in table or tag == stop:
            hits.append((tag, pos - 1))
            if tag == stop or (tag == 11 and n11 == until):
                return hits, True
            n11 += tag == 11
            pos += table.get(tag, 0)
    return hits, stop is None and until is None

def check(data, recs, readers):
    starts, pos = [], 0
    for tag, p in recs:
        starts.append((tag, pos)); pos += 1 + len(p)
    for tags, stop, until, only in readers:
        hits, done = walk(data, {t: PAYLOAD[t] for t in tags}, stop, until)
        want = [s for s in starts if s[0] in tags or s[0] == stop][:len(hits)]
        assert done and (hits == want if only is None else [h for h in hits if h[0] == only] ==
                         [s for s in starts if s[0] == only]), (hits, starts)

def save(rid, recs=None, raw=None, readers=()):
    data = raw if raw is not None else b''.join(bytes([t]) + p for t, p in recs)
    if recs:
        check(data, recs, readers)
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)

MAP = ((0, 1, 2, 3, 4, 10, 11, 12, 13), None, None, None)       # readLevelMap
SCENE = {1: ((0, 1, 2, 4), 3, None, None), 2: ((0, 10), 3, None, None), 3: ((0, 1, 4), 3, None, None)}
GOALSCAN = ((0, 1, 2), None, None, 2)
WORLD = ((5, 6, 7, 8, 9), None, None, None)

os.makedirs(OUT, exist_ok=True)
# Quest (mode 1): world file, then per level stage slot 1 (Silver, Hidden), slot 2 (Gold), board.
rid = 233
for w, levels in enumerate(QUEST_LEVELS):
    codes = [rec(5 + v, 'b', c) for v in range(3) for c in GALLERY[w][v]]
    save(rid, codes + [rec(8, 'b', 0), rec(9, 'Bih', 0, HIDDEN, 525 if w == 2 else 477)], readers=[WORLD])
    rid += 1
    for l in range(levels):
        cols, rows = min(8, 6 + (l + w + 1) // 2), min(8, 6 + (l + w) // 2)
        vs = VERSUS.get(w) if l == levels - 1 else None
        more, kind, special = SPECIAL.get((w, l), ([], 0, {}))
        for extra in (0, 1):
            kinds = (5 if w == 0 else 6) + extra
            gems = GEMS[:5] + [GEMS[5 + (w + j) % 5] for j in range(kinds - 5)]
            goal = rec(2, 'Bi', vs, cols * rows * 2 // 5) if vs else rec(2, 'Bi', kind, HIDDEN)
            secs = 255 if vs else min(255, cols * rows * 3)
            text = rec(3, 'hhhh', NAMES[w] + l, NAMES[w] + l, 155 if vs else 152, 76 if vs else 66)
            pool = head(gems) + [rec(1, 'bB', g, n) for g, n in more]
            save(rid, pool + [goal, rec(4, 'h', secs), text], readers=[MAP, SCENE[1], GOALSCAN])
            rid += 1
        special = {(r % rows, c % cols): t for (r, c), t in special.items()}
        save(rid, raw=board([[special.get((r, c), 0) for c in range(cols)] for r in range(rows)])); rid += 1

# Speed (mode 3): stage, board per level.
for p in range(12):
    gems = GEMS[:5 + p // 4]
    save(343 + 2 * p, head(gems) + [rec(4, 'h', 60 + 5 * p), rec(3, 'hhhh', 537, 537, 592, 93)],
         readers=[MAP, SCENE[3]])
    save(344 + 2 * p, raw=board(7, 8))

# Puzzle (mode 2): stage, board, preset per level. Stacks of 2x3 blocks "A B A / B A B" at the
# bottom; one vertical swap in a block's middle column clears all six. Neighbouring block
# columns use other colours, so no match is made by accident.
for w in range(5):
    for l in range(6):
        i = 6 * w + l
        bc, stack = 1 + min(2, i // 10), 1 + l // 2
        cols, rows = max(4, 3 * bc), 2 * stack + 2
        pal = GEMS[i % 10:] + GEMS[:i % 10]
        preset = [[-1] * cols for _ in range(rows)]
        for c in range(bc):
            a, b = pal[2 * (c % 3)], pal[2 * (c % 3) + 1]
            for r in range(2 * stack):
                preset[rows - 1 - r][3 * c:3 * c + 3] = [b, a, b] if r % 2 == 0 else [a, b, a]
        gems = 6 * bc * stack
        # goal kinds (level type 9 + kind): 0 clear all, 1 clear n, 2 clear the n gems of colour
        # pal[0] (block 0 holds 3 a row pair), 3 clear the overlays of block 0's bottom corners
        # (a swap in the block's middle column, which is not covered, makes their lines)
        kind = 1 if l == 5 else 2 if l == 4 and w >= 1 else 3 if l == 3 and w >= 2 else 0
        # kind 0 counts moves: one swap a block, and two to spare
        target = (bc * stack + 2, gems - 6, 3 * stack, 2)[kind]
        cells = [[0] * cols for _ in range(rows)]
        if kind == 3:
            cells[rows - 1][0] = cells[rows - 1][2] = 2
        base = 367 + 18 * w + 3 * l
        save(base, [rec(0, 'hhBB', 0, 0, 0, 0)] * 2 + [
            rec(10, 'bbi', kind, pal[0], target),
            rec(3, 'hhhh', NAMES[w] + l, 317 + w, 62, (446, 474, 474, 475)[kind]),
            rec(4, 'h', 120), rec(13, 'BB', rows - 1, 1)], readers=[MAP, SCENE[2]])
        save(base + 1, raw=board(cells))
        save(base + 2, raw=board(preset))

# Quick Play (mode 0): stage, board per avatar; one tag-11 record per style, a target per pace.
for a, (cols, rows) in enumerate([(8, 8), (8, 7), (7, 7), (8, 6)]):
    n = cols * rows
    targets = {0: (5, 6, 7), 1: (10000, 20000, 30000), 2: (30, 25, 20),
               3: (n * 7 // 20, n * 2 // 5, n * 9 // 20)}
    eleven = [rec(11, 'iii', *targets[s]) for s in range(4)]
    # Gem 7 is the experience gem that style 2 (level type 6, the experience goal) counts.
    recs = head(GEMS[:6] + [7]) + [rec(4, 'h', min(255, n * 4))] + eleven
    save(457 + 2 * a, recs, readers=[MAP] + [((0, 1, 4, 11), None, s, None) for s in range(4)])
    save(458 + 2 * a, raw=board(rows, cols))
