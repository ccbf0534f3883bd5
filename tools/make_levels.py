#!/usr/bin/env python3
"""Writes src/main/resources/levels.dat, the level file read by Game.loadLevels/loadLevel.

File: u16 LE record count, one u32 LE offset (from the file start) per record, then the records.
Record: u8 columns, u8 rows, u8 originX, u8 originY (in cells), u8 flags (1 autoSpawn,
2 scrolling, 4 fixedSpeed), u8 spawn period in frames, columns*rows u8 brick types, then as many
u8 cell states, both row by row. Type 0 is empty, 31 never breaks, any other type breaks in one
hit. A state s > 0 means the brick holds power-up kind s - 1.

Records: 0..49 stage levels (stage * 10 + level), 50..59 challenge stages 0..9, 60 the secret
table, 61 the bought table.
"""
import os
import struct

W = 11


def record(types, states, rows, origin=(0, 2), flags=0, period=150):
    empty = [0] * len(types[0])
    types = types + [empty] * (rows - len(types))
    states = states + [empty] * (rows - len(states))
    head = bytes([len(types[0]), rows, origin[0], origin[1], flags, period])
    return head + bytes(sum(types, [])) + bytes(sum(states, []))


def stage_level(n):
    stage, k = divmod(n, 10)
    types, states, items = [], [], n
    height = 3 + k // 2 + stage // 2
    for r in range(height):
        trow, srow = [], []
        for c in range(W):
            on = [True, (c + r) % 2 == 0, abs(c - 5) <= r, c % 3 != 1][k % 4]
            t = 1 + (stage * 5 + r) % 23 if on else 0
            if t and stage >= 2 and k % 5 == 4 and r == height - 1 and c in (1, 5, 9):
                t = 31
            item = t not in (0, 31) and (c * 7 + r * 3 + n) % 9 == 0
            items += item
            trow.append(t)
            srow.append(1 + items % 10 if item else 0)
        types.append(trow)
        states.append(srow)
    flags = 1 if stage == 3 and k % 2 else 2 if stage == 4 and k >= 5 else 0
    return record(types, states, 14, flags=flags)


def rows_of(types, every):
    """Full rows of the given types; every n-th brick holds an item."""
    t = [[x] * W for x in types]
    s = [[1 + (c + r) % 10 if (c + r * W) % every == 0 else 0 for c in range(W)] for r in range(len(types))]
    return t, s


def challenge(stage):
    if stage == 0:
        # the creature walks table columns 1..9, rows 4..19 and fills empty cells
        return record([[0] * 9], [[0] * 9], 16, origin=(1, 4))
    if stage == 2:
        # rows are pushed in from the top; the stage is lost when the bottom-left cell fills
        return record(*rows_of([4, 4], 99), 16, origin=(0, 1))
    return record([[0] * W], [[0] * W], 16)


levels = [stage_level(n) for n in range(50)]
levels += [challenge(s) for s in range(10)]
levels.append(record(*rows_of([25, 26, 27, 28, 29, 30], 3), 14))
levels.append(record(*rows_of([1, 2, 3, 4, 5, 6, 7, 8], 5), 14, origin=(0, 0)))

out = struct.pack('<H', len(levels))
at = 2 + 4 * len(levels)
for data in levels:
    out += struct.pack('<I', at)
    at += len(data)
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'levels.dat')
with open(path, 'wb') as f:
    f.write(out + b''.join(levels))
