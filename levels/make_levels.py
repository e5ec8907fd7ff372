#!/usr/bin/env python3
"""Makes the level files src/main/resources/{id}.lvl from the descriptions levels/*.txt.

A description: header lines, a map between "map" and "end", then object lines.
  level ID             the level's resource id
  briefing TEXT        text id of the briefing page before play (0: none)
  facing left|right    the player's facing at the start
  units A B            unit types 1-7 of the A and B units (0: none); the training level (9216) uses its own
  alarm 0|1            an alarm ends the level when a unit sees the player
  weapons a b c d e    weapons 0-4 owned (1) at the start
  weapon N             the weapon in hand at the start
  tileset N            tile image 1039+N
Map characters: '.' empty, '#' wall or ground (solid), '=' ledge (solid), '^' deadly,
  'C' checkpoint, 'P' player start. Rows and columns count from 0 at the top left.
Objects (col, row: the tile the object stands in; its feet are on the bottom of that tile):
  spawn COL ROW                                  a point where units come back
  unit A|B COL ROW lives respawn_s scripted health damage switch facing drop1 drop2 left right flags dmglevel
  object COL ROW anim flagA flagB drop           breakable object (slots 130+); drop: item kind + 1, 0 none
  dialog COL ROW TEXT LASTLINE W H               hot-spot: tiles COL..COL+W, ROW..ROW+H open dialogue TEXT
  switch COL ROW LENGTH [UNITCOL UNITROW FACING]*15   a switch column; where units 0-14 go when it is thrown
  strip COL ROW LENGTH                           tiles with bit 16
  climb COL ROW 0|1                              climbing tile (type 22)
  hang COL ROW 0|1                               hanging tile (type 23)
  front|prop|spot|target|hazard COL ROW ANIM ... pieces of the banks 3073, 3074, 5120, 6145, 5121
  boss COL ROW ANIM HEALTH
  timer COL ROW W H SECONDS
  pan COL ROW W H LOOKCOL LOOKROW
  stop COL ROW VERTICAL AHEAD
  script A1 A2 ... / U1 U2 ...                   the scripted player actions and unit animations (40 each)
  deco THEME COL ROW FRAME LAYER
"""
import glob, os, sys

T = 22
HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


class Bits:
    """Writes values least significant bit first, into bytes filled from their bit 0."""
    def __init__(self):
        self.bytes = bytearray()
        self.n = 0

    def put(self, value, width):
        if value < 0 or value >= 1 << width and width > 0:
            raise ValueError(f'{value} does not fit in {width} bits')
        for i in range(width):
            if self.n % 8 == 0:
                self.bytes.append(0)
            if value >> i & 1:
                self.bytes[-1] |= 1 << (self.n % 8)
            self.n += 1


def num_bits(n):
    i = -1
    while True:
        i += 1
        if (n - 1) >> i <= 0:
            return i


TILES = {'.': (0, False), '#': (1, True), '=': (2, True), '^': (3, False), 'C': (0, False), 'P': (0, False)}


def make(path):
    head = {'briefing': 0, 'facing': 'right', 'units': (0, 0), 'alarm': 0, 'weapons': (1, 0, 0, 0, 0),
            'weapon': 0, 'tileset': 0}
    rows, objects, in_map = [], [], False
    for raw in open(path):
        line = raw.split('#', 1)[0].rstrip() if not in_map else raw.rstrip('\n')
        if in_map:
            if line.strip() == 'end':
                in_map = False
            else:
                rows.append(line.strip())
            continue
        if not line.strip():
            continue
        w = line.split()
        if w[0] == 'map':
            in_map = True
        elif w[0] in ('level', 'briefing', 'alarm', 'weapon', 'tileset'):
            head[w[0]] = int(w[1])
        elif w[0] == 'facing':
            head['facing'] = w[1]
        elif w[0] in ('units', 'weapons'):
            head[w[0]] = tuple(int(x) for x in w[1:])
        else:
            objects.append(w)
    width, height = max(len(r) for r in rows), len(rows)
    rows = [r.ljust(width, '.') for r in rows]
    used = sorted(set(TILES[c][0] for r in rows for c in r))
    palette = {t: i for i, t in enumerate(used)}
    b = Bits()
    b.put(0, 1)
    b.put(0, 10)
    b.put(head['briefing'], 10)
    b.put(1 if head['facing'] == 'left' else 0, 1)
    b.put(head['units'][0], 3)
    b.put(head['units'][1], 3)
    b.put(head['alarm'], 1)
    for owned in head['weapons']:
        b.put(owned, 1)
    b.put(head['weapon'], 3)
    b.put(0, 1)
    b.put(len(used), 16)
    b.put(4, 4)
    for t in used:
        b.put(t, 4)
    b.put(width, 16)
    b.put(height, 16)
    cell_bits = num_bits(len(used))
    for r in rows:
        for c in r:
            b.put(palette[TILES[c][0]], cell_bits)
    b.put(head['tileset'], 8)
    for t in used:
        b.put(0, 1)   # the loader writes these into the first cells, not per tile: solid tiles are records
    pw, ph = width * T, height * T
    pos_bits = num_bits(pw * ph + 1)

    def feet(col, row):
        return col * T + T // 2, (row + 1) * T

    def tile(col, row):
        return col * T, row * T

    records = {}   # (type, key) -> list of ((x, y), payload)

    def add(kind, xy, payload=(), key=None):
        records.setdefault((kind, key if key is not None else kind), []).append((xy, list(payload)))

    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            if TILES[c][1]:
                add(42, tile(x, y), [(1, 1)])
            if c == '^':
                add(13, tile(x, y), [(0, 10)])
            if c == 'C':
                add(35, tile(x, y))
            if c == 'P':
                add(36, feet(x, y))
    scripts = []
    for w in objects:
        k, v = w[0], [int(x) for x in w[1:] if x.lstrip('-').isdigit()]
        if k == 'spawn':
            add(0, feet(v[0], v[1]))
        elif k == 'unit':
            col, row = int(w[2]), int(w[3])
            p = [int(x) for x in w[4:]]
            widths = [3, 10, 1, 16, 10, 10, 1, 10, 10, 4, 4]
            payload = list(zip(p[:11], widths)) + [((p[11] >> i) & 1, 1) for i in range(32)] + [(p[12], 3)]
            add(14 if w[1] == 'A' else 15, feet(col, row), payload)
        elif k == 'object':
            add(10, ((v[0]) * T, (v[1] + 1) * T), [(v[2] >> 1, 3), (v[3], 1), (v[4], 1), (v[5], 10)])
        elif k == 'dialog':
            add(11, tile(v[0], v[1]), [(v[2], 10), (v[3], 3), (v[4], 10), (v[5], 10)])
        elif k == 'switch':
            units = v[3:] + [0] * (45 - len(v[3:]))
            payload = [(v[2], 10)] + [(units[i], 10 if i % 3 < 2 else 1) for i in range(45)]
            add(17, tile(v[0], v[1]), payload)
        elif k == 'strip':
            add(21, tile(v[0], v[1]), [(v[2], 10)])
        elif k == 'climb':
            add(22, tile(v[0], v[1]), [(v[2], 1)])
        elif k == 'hang':
            add(23, tile(v[0], v[1]), [(v[2], 1)])
        elif k == 'front':
            add(20, feet(v[0], v[1]), [(v[2], 5)])
        elif k == 'prop':
            add(47, feet(v[0], v[1]), [(v[2], 4)])
        elif k == 'spot':
            add(39, feet(v[0], v[1]), [(v[2], 2)])
        elif k == 'target':
            add(25, feet(v[0], v[1]), [(v[2], 3)])
        elif k == 'hazard':
            add(44, feet(v[0], v[1]), [(v[2] >> 1, 6), (v[3], 1), (v[4], 10)])
        elif k == 'boss':
            add(4, feet(v[0], v[1]), [(v[2] >> 1, 3), (v[3], 16)])
        elif k == 'timer':
            add(43, tile(v[0], v[1]), [(v[2], 10), (v[3], 10), (v[4], 10)])
        elif k == 'pan':
            add(5, tile(v[0], v[1]), [(v[2], 10), (v[3], 10), (v[4], 10), (v[5], 10)])
        elif k == 'stop':
            add(6, tile(v[0], v[1]), [(v[2], 1), (v[3], 1)])
        elif k == 'script':
            i = w.index('/')
            acts = [int(x) for x in w[1:i]] + [0] * 40
            anims = [int(x) for x in w[i + 1:]] + [0] * 40
            scripts.append([(a, 10) for a in acts[:40]] + [(a, 10) for a in anims[:40]])
        elif k == 'deco':
            add(28 + v[0], feet(v[1], v[2]), [(v[3], (6, 7, 7, 7, 2, 6)[v[0]]), (v[4], 3)])
        else:
            raise ValueError(f'{path}: unknown object {k}')
    for s in scripts:
        records[(9, len(records))] = [((0, 0), s)]
    b.put(len(records), 10)
    for (kind, _), items in records.items():
        items.sort(key=lambda it: (it[0][1], it[0][0]))
        b.put(kind, 10)
        b.put(len(items), 16)
        last = 0
        for (x, y), _ in items:
            linear = y * pw + x
            b.put(linear - last, pos_bits)
            last = linear
        for _, payload in items:
            for value, width in payload:
                b.put(value, width)
    out = os.path.join(OUT, f"{head['level']}.lvl")
    open(out, 'wb').write(bytes(b.bytes))
    return out


if __name__ == '__main__':
    for path in sorted(glob.glob(os.path.join(HERE, '*.txt'))):
        print(make(path))
