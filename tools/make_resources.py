#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (run once; the output is committed).

Sprite packs /l0../l4 use the layout Sprite.load reads (little-endian):
  u16 format, u16 unused, u8 palettes, u8 colours, palettes x colours x u16 ARGB4444,
  s16 frames, frames x {u8 w, u8 h, s8 xoff, s8 yoff}, frames x {u16 len, len bytes},
  s16 entries, entries x {s8 frame, u8 delay, 2 unused}, s16 sequences, sequences x {u16 n, u16 first}.
Every frame is stored in the run-length format 9985. Each sprite sits at the offset its loader
passes to new Sprite(offset) and must end before the next one.
"""
import colorsys
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def c4(r, g, b, a=15):
    """ARGB4444 from 0..15 nibbles."""
    return a << 12 | r << 8 | g << 4 | b


def hue(i, n, s=0.8, v=1.0):
    r, g, b = colorsys.hsv_to_rgb(i / n, s, v)
    return c4(round(r * 15), round(g * 15), round(b * 15))


def rle(px):
    """A byte above 127 is a run of (byte - 128) pixels of the colour in the next byte."""
    out, i = bytearray(), 0
    while i < len(px):
        n = 1
        while i + n < len(px) and px[i + n] == px[i] and n < 127:
            n += 1
        out += bytes([128 + n, px[i]]) if n > 1 else bytes([px[i]])
        i += n
    return bytes(out)


def sprite(palettes, frames, seqs=()):
    """palettes: lists of ARGB4444; frames: (w, h, xoff, yoff, pixels); seqs: lists of (frame, delay)."""
    out = struct.pack('<HHBB', 9985, 0, len(palettes), len(palettes[0]))
    for p in palettes:
        out += struct.pack('<%dH' % len(p), *p)
    out += struct.pack('<h', len(frames))
    for w, h, x, y, px in frames:
        assert len(px) == w * h <= 20480 and max(px) < 128
        out += struct.pack('<BBbb', w, h, x, y)
    for frame in frames:
        data = rle(frame[4])
        out += struct.pack('<H', len(data)) + data
    entries = [e for s in seqs for e in s]
    out += struct.pack('<h', len(entries)) + b''.join(struct.pack('<bBxx', f, d) for f, d in entries)
    out += struct.pack('<h', len(seqs))
    first = 0
    for s in seqs:
        out += struct.pack('<HH', len(s), first)
        first += len(s)
    return out


def solid(w, h, c=0, xoff=0, yoff=0):
    return (w, h, xoff, yoff, [c] * (w * h))


def shape(rows, xoff=0, yoff=0):
    """Rows of '#' (colour 1) and '.' (colour 0, transparent)."""
    return (len(rows[0]), len(rows), xoff, yoff, [1 if ch == '#' else 0 for r in rows for ch in r])


def stub(colour):
    """Sprites nothing draws: one 8x8 frame and one sequence."""
    return sprite([[colour]], [solid(8, 8)], [[(0, 0)]])


def pack(size, parts):
    """parts: {offset: sprite bytes}; each sprite must end before the next offset."""
    buf, offsets = bytearray(size), sorted(parts) + [size]
    for start, end in zip(offsets, offsets[1:]):
        assert len(parts[start]) <= end - start, (start, len(parts[start]), end - start)
        buf[start:start + len(parts[start])] = parts[start]
    return bytes(buf)


# 3x5 glyphs for '!'..'Z' (frame i = character 32 + i; lower case is drawn with these).
GLYPHS = {line[0]: line[2:].split() for line in r'''
! # # # . #
" #.# #.# ... ... ...
# #.# ### #.# ### #.#
$ .## ##. .#. .## ##.
% #.# ..# .#. #.. #.#
& .#. #.# .#. #.# .##
' # # . . .
( .# #. #. #. .#
) #. .# .# .# #.
* ... #.# .#. #.# ...
+ ... .#. ### .#. ...
, .. .. .. .# #.
- ... ... ### ... ...
. . . . . #
/ ..# ..# .#. #.. #..
0 ### #.# #.# #.# ###
1 .#. ##. .#. .#. ###
2 ##. ..# .#. #.. ###
3 ##. ..# .#. ..# ##.
4 #.# #.# ### ..# ..#
5 ### #.. ##. ..# ##.
6 .## #.. ### #.# ###
7 ### ..# .#. .#. .#.
8 ### #.# ### #.# ###
9 ### #.# ### ..# ##.
: . # . # .
; .. .# .. .# #.
< ..# .#. #.. .#. ..#
= ... ### ... ### ...
> #.. .#. ..# .#. #..
? ##. ..# .#. ... .#.
@ .#. #.# ### #.. .##
A .#. #.# ### #.# #.#
B ##. #.# ##. #.# ##.
C .## #.. #.. #.. .##
D ##. #.# #.# #.# ##.
E ### #.. ##. #.. ###
F ### #.. ##. #.. #..
G .## #.. #.# #.# .##
H #.# #.# ### #.# #.#
I ### .#. .#. .#. ###
J ..# ..# ..# #.# .#.
K #.# #.# ##. #.# #.#
L #.. #.. #.. #.. ###
M #.# ### #.# #.# #.#
N ##. #.# #.# #.# #.#
O .#. #.# #.# #.# .#.
P ##. #.# ##. #.. #..
Q .#. #.# #.# ##. .##
R ##. #.# ##. #.# #.#
S .## #.. .#. ..# ##.
T ### .#. .#. .#. .#.
U #.# #.# #.# #.# ###
V #.# #.# #.# #.# .#.
W #.# #.# ### ### #.#
X #.# #.# .#. #.# #.#
Y #.# #.# .#. .#. .#.
Z ### ..# .#. #.. ###
'''.strip().split('\n')}


def font(inks, line_height):
    """Frame 0 (space): width 2 = space width, height = line height, xoff 1 = letter spacing."""
    frames = [solid(2, line_height, 0, 1, 0)]
    frames += [shape(GLYPHS[chr(ch)]) for ch in range(33, 91)]
    return sprite([[0x0000, ink] for ink in inks], frames)


def arrow_frames():
    down = ['.' * r + '#' * (7 - 2 * r) + '.' * r for r in range(4)]
    right = [''.join(row[i] for row in down) for i in range(7)]
    # frame 0 right, 1 down, 2 up, 3 left; the tip sits on the anchor point
    left = [r[::-1] for r in right]
    return [shape(right, 3, 3), shape(down, 3, 3), shape(down[::-1], 3, 0), shape(left, 0, 3)]


def l1():
    life = ['.#####..'] + ['#######.'] * 5 + ['.#####..']
    parts = {
        0: sprite([[0x0000, 0xFFFF]], arrow_frames()),                       # iconSprite
        198: sprite([[0x0000, 0xFF44], [0x0000, 0xF4CF]], [shape(life)]),     # life icon
        279: stub(0xF888),
        # Inks used on the pale panel are mid-bright, to read on it and on the emulator's black glyph cells.
        # fonts[0]: soft keys and box texts, body text and unchosen entries, story text, HUD and dialogs.
        501: font([0xF191, 0xF15F, 0xF36F, 0xFAFF], 6),                       # fonts[0]
        # fonts[1]: headings and unchosen menu entries, titles and chosen entries (the brighter one),
        # the chosen entry in red boxes.
        2247: font([0xF579, 0xF691, 0xFFFF], 7),                              # fonts[1]
        17970: stub(0xF0F0),                                                  # buttonSprite
    }
    for s, off in enumerate((4461, 6052, 7199, 9056, 10397)):                 # stage portraits
        parts[off] = sprite([[hue(s, 5, 0.5)]], [solid(40, 56)])
    for s, off in enumerate((11808, 13025, 14042, 15466, 16699)):             # shop items, 10 a stage
        parts[off] = sprite([[hue(s * 10 + i, 50) for i in range(10)]], [solid(20, 20, i) for i in range(10)])
    return pack(19274, parts)


def l2():
    parts = {
        0: sprite([[c4(2, 2, 6)]], [solid(128, 160)]),                        # menu background
        20798: sprite([[c4(12, 13, 15), c4(11, 14, 15), c4(15, 15, 15)]],     # backdrop: pale, under text
                      [solid(64, 37, 0), solid(64, 37, 1), solid(3, 3, 2)]),
        22548: sprite([[c4(2, 8, 3)]], [solid(128, 130)]),                    # level-select board
    }
    # level-select icons: palette 0 open, 1 selected, 2 locked
    for ch, off in enumerate((28507, 31161, 30044, 31655, 30549, 29441, 32304, 29044)):
        parts[off] = sprite([[hue(ch, 8)], [0xFFFF], [0xF888]], [solid(20, 16)])
    return pack(32770, parts)


def l3():
    # bricks: frame t = brick type t, 10x5, with a dark right and bottom edge (colour 32)
    bricks = [(10, 5, 0, 0, [32 if x == 9 or y == 4 else t for y in range(5) for x in range(10)])
              for t in range(32)]
    parts = {
        0: sprite([[hue(t, 32) for t in range(32)] + [c4(3, 3, 3)]], bricks),
        7074: sprite([[hue(k, 10, 1.0) for k in range(10)]],                  # falling items
                     [solid(8, 5, k) for k in range(10)], [[(k, 0)] for k in range(10)]),
        13028: stub(0xF800), 16844: stub(0xF080), 21629: stub(0xF008),
        25745: sprite([[hue(k, 5, 0.5) for k in range(5)]],                   # sparks
                      [solid(n, n, k, n // 2, n // 2) for k in range(5) for n in (5, 3, 1)],
                      [[(3 * k, 2), (3 * k + 1, 2), (3 * k + 2, 2)] for k in range(5)]),
        27286: sprite([[0xFFFF] + [hue(k, 7) for k in range(7)]],             # ball (ballSprite)
                      [solid(6, 6, k, 3, 3) for k in range(8)], [[(k, 0)] for k in range(8)]),
        28800: sprite([[c4(12, 12, 15)], [c4(15, 6, 3)]],                     # paddle: player, opponent
                      [solid(w, 4) for w in (19, 22, 31, 35, 39)]),
        29607: sprite([[0xFFF8]], [solid(5, 5, 0, 2, 2), solid(3, 3, 0, 1, 1), solid(1, 1)],
                      [[(0, 2), (1, 2), (2, 2)]]),                            # particles
    }
    return pack(30038, parts)


def l4():
    parts = {
        # challenge creature: sequence 0 walk, 1 place brick, 2 hit; palette 1 is the hit flash
        0: sprite([[hue(k, 4, 0.6) for k in range(4)], [0xFFFF] * 4],
                  [solid(20, 22, k, 10, 22) for k in range(4)], [[(0, 4), (1, 4)], [(2, 0)], [(3, 0)]]),
        # slot-machine boss, drawn around (x, y): base, body, head, lever, reels, eye
        2985: sprite([[c4(10, 10, 12)]], [solid(26, 20, 0, 13, 0)]),
        3538: sprite([[c4(8, 4, 12), c4(12, 4, 8)]], [solid(26, 12, k, 13, 0) for k in range(2)]),
        3819: sprite([[c4(6, 12, 6), c4(12, 12, 4)]], [solid(16, 8, k, 8, 0) for k in range(2)]),
        3962: sprite([[c4(15, 2, 2)]], [solid(3, h) for h in (12, 10, 8, 6)]),
        4357: sprite([[hue(k, 4) for k in range(4)]], [solid(6, 7, k) for k in range(4)]),
        4495: sprite([[c4(15, 15, 15), c4(15, 0, 0)]], [solid(10, 3, k, 5, 0) for k in range(2)]),
        # flying head (palettes 0..2) and its wings (palettes 0, 1)
        4780: sprite([[c4(15, 11, 6)], [c4(15, 6, 6)], [c4(6, 6, 15)]], [solid(24, 22, 0, 12, 11)]),
        6034: sprite([[c4(12, 15, 15)], [c4(15, 15, 4)]], [solid(36, 6, 0, 18, 12)]),
    }
    return pack(6205, parts)


def midi(size, note):
    """Format 0 file, one short note; a text meta event pads it to exactly size bytes."""
    body = bytes([0, 0x90, note, 100, 48, 0x80, note, 64, 0, 0xFF, 0x2F, 0])
    pad = size - 22 - len(body) - 4
    if pad < 128:
        text = bytes([0, 0xFF, 0x01, pad]) + b' ' * pad
    else:
        pad -= 1
        assert 128 <= pad < 16384
        text = bytes([0, 0xFF, 0x01, 0x80 | pad >> 7, pad & 0x7F]) + b' ' * pad
    track = text + body
    out = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(out) == size
    return out


def wav(size):
    """16-bit mono 8 kHz PCM, a fading 880 Hz tone filling the data chunk."""
    n = (size - 44) // 2
    data = b''.join(struct.pack('<h', int(8000 * (1 - i / n) * math.sin(2 * math.pi * 880 * i / 8000)))
                    for i in range(n))
    out = b'RIFF' + struct.pack('<I', size - 8) + b'WAVE'
    out += b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16)
    out += b'data' + struct.pack('<I', len(data)) + data
    assert len(out) == size
    return out


# Game.TRACK_OFFSETS: track i is bytes TRACK_OFFSETS[i]..TRACK_OFFSETS[i + 1]; track 4 is WAV, the rest MIDI
TRACK_OFFSETS = [0, 2407, 3061, 3168, 3246, 6314, 6433, 11007, 11175, 11303, 11423, 11423, 11612, 11840,
               11961, 12063, 12171, 12326]


def sounds():
    out = b''
    for i, (start, end) in enumerate(zip(TRACK_OFFSETS, TRACK_OFFSETS[1:])):
        if end > start:   # track 10 is empty
            out += wav(end - start) if i == 4 else midi(end - start, 60 + 2 * i)
    assert len(out) == 12326
    return out


def png(w, h):
    """A blank white image, 8-bit RGB."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\x00' + b'\xff' * (3 * w)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# strings.str: UTF-8, one text per line, line i = strings[i]. Unlisted lines are empty.
# Texts that go through wrapText (98-101, 105, dialog lines) end with a spare space, which wrapText
# overwrites. Lines 300..349 hold the 50 shop item names read by Game.getItemName(i).
TEXTS = {
    1: 'New game', 2: 'Continue', 4: 'Sound', 5: 'On', 6: 'Off', 7: 'How to play', 8: 'Help', 9: 'About',
    10: 'Exit', 25: 'Stage 1', 26: 'Shop', 27: 'Stage 2', 28: 'Challenge', 29: 'Stage 3', 30: 'Stage 4',
    31: 'Stage 5', 32: 'Bonus table', 34: 'Clear the stage before', 35: 'Level', 36: 'Press fire',
    37: 'Game over', 38: 'Play again?', 39: 'Yes', 40: 'No', 42: 'Shop',
    46: 'Stage 1', 47: 'Stage 2', 48: 'Stage 3', 49: 'Stage 4', 50: 'Stage 5',
    52: 'Welcome to stage one. ', 53: 'Break every brick to go on. ',
    54: 'Stage two starts here. ', 55: 'The bricks get tougher. ',
    56: 'On to stage three. ', 57: 'Watch the falling items. ',
    58: 'Stage four is near the end. ', 59: 'Keep the ball in play. ',
    60: 'This is the last stage. ', 61: 'Clear it to win the game. ',
    62: 'Well done, keep going. ', 63: 'Nice work so far. ', 64: 'You are doing fine. ',
    65: 'Almost through this stage. ', 66: 'Only a few levels left. ',
    67: 'The boss is beaten. ', 69: 'Another boss is down. ', 71: 'The boss gives up. ',
    73: 'No boss can stop you now. ', 75: 'Here comes the last boss. ',
    76: 'GIFTS', 77: 'FOR', 78: 'YOU', 79: '&', 80: 'FRIENDS',
    81: 'A gift was hidden here. ', 82: 'Another gift for you. ', 83: 'You found a gift! ',
    84: 'A gift under the snow. ', 85: 'The last gift is yours. ',
    86: 'All stage 1 items bought. ', 87: 'Well done, collector. ',
    88: 'All stage 2 items bought. ', 89: 'Your collection grows. ',
    90: 'All stage 3 items bought. ', 91: 'Only two sets to go. ',
    92: 'All stage 4 items bought. ', 93: 'One set left to find. ',
    94: 'All items bought!*Great job', 95: 'Loading...', 96: 'Time: ', 97: 'Money: $',
    98: 'Move the paddle with 4 and 6. ', 99: 'Press 5 to launch the ball. ',
    100: 'Break all bricks to win. ', 101: 'Catch items for power-ups. ',
    102: 'Welcome', 103: 'You start with ', 104: 'A long trip',
    105: 'Clear five stages and find all the gifts. ',
    106: 'Stage*summary.', 107: 'Secret words', 108: 'Still', 109: 'to find', 110: 'One more to find',
    111: 'All words found!', 112: 'Help', 113: 'High scores', 115: 'Resume', 116: 'Sound: ', 117: 'Main menu',
    118: 'Exit', 119: 'Challenge failed', 120: 'Challenge done', 121: 'Level complete', 123: 'No ball lost!',
    124: 'Gift found:', 125: 'No gift here', 126: 'Back', 131: 'Select', 132: 'Next',
    133: 'About', 134: 'A block breaking game', 135: 'for small screens', 136: 'Version', 137: 'Release',
    138: 'Thanks for playing!', 139: 'Keys', 140: '6 or right: move right', 141: '5 or fire: launch ball',
    142: 'Soft keys: menu', 143: '4 or left: move left', 144: 'Money', 145: 'Buy lives and gifts',
    146: 'Stages', 147: 'Five stages to clear', 148: 'Challenge', 149: 'Beat the bosses', 150: 'Bonus table',
    151: 'Buy it in the shop', 152: 'and build your own', 153: 'Items', 154: 'Catch the falling items',
    157: 'Are you sure', 158: 'Yes', 159: 'No', 163: 'Extra life', 165: 'Bonus table',
    167: 'One more life!', 168: 'Not enough money', 169: 'Lives are at maximum', 170: 'Bonus table bought',
    171: 'Already bought', 172: 'Skip', 173: 'You paid', 174: 'Price', 175: 'Locked', 176: 'Owned',
    177: 'For sale', 178: 'Already owned', 180: ' bought', 181: 'Stage locked', 182: 'On', 183: 'Off',
    184: 'Keep going!', 186: 'Lose no ball', 187: 'Keep 120 s*on the clock', 188: 'Take no item',
    189: 'Challenge!', 190: 'Reward:', 194: 'Boss beaten!', 202: 'Gifts: ', 204: 'Locked', 205: 'is ahead',
    206: 'Vibration: ', 208: 'Options', 209: 'Done', 210: 'Clear all bricks*to finish a level.',
    211: 'Clear levels for money', 212: 'in the shop', 213: 'Gifts', 214: 'Ten gifts in each stage',
    215: 'Tips',
    216: 'you want to quit?', 217: 'Boss stage', 218: 'Bonus: ', 226: 'Catch falling items*for power-ups.',
    227: 'Lose the ball and*you lose a life.*Earn money to buy*lives and gifts.',
    230: 'Power-ups', 231: 'Grow, shrink, catch', 232: 'More', 233: 'Laser, multi ball',
    234: 'Hit the ball with',
    235: 'the paddle edge', 236: 'to aim it.', 237: 'All progress*will be lost.', 239: 'Next',
    240: 'Play your own table', 241: 'Beat the bosses', 242: 'Bonus table', 243: 'Buy it in the shop',
    244: 'Not open yet', 247: 'Stage 5 costs*$1000000',
    248: 'Halfway through stage 1. ', 249: 'Keep up the good work. ',
    251: 'Halfway through stage 2. ', 252: 'The bricks fight back. ',
    254: 'Halfway through stage 3. ', 255: 'Mind the falling items. ',
    257: 'Halfway through stage 4. ', 258: 'The end is in sight. ',
    260: 'Halfway through stage 5. ', 261: 'One last push. ',
    263: 'Ten levels', 264: 'of soft bricks', 265: 'to warm up.',
    266: 'Ten levels', 267: 'with harder', 268: 'bricks.',
    269: 'Ten levels', 270: 'with more', 271: 'moving parts.',
    272: 'Ten levels', 273: 'for good', 274: 'players.',
    275: 'The last ten', 276: 'levels. Good', 277: 'luck!',
    280: 'Difficulty', 281: 'Easy', 282: 'Normal', 283: 'Tricky', 284: 'Hard', 285: 'Expert',
    290: 'Well done!', 294: 'Load error', 295: 'Save error',
}
COLOURS = ['Red', 'Blue', 'Gold', 'Green', 'Silver']
THINGS = ['bell', 'star', 'candle', 'sock', 'scarf', 'cap', 'drum', 'sled', 'lamp', 'cake']
for i in range(50):
    TEXTS[300 + i] = COLOURS[i // 10] + ' ' + THINGS[i % 10]


def strings():
    lines = [TEXTS.get(i, '') for i in range(350)]
    for s in lines:
        assert all(32 <= ord(ch) <= 90 for ch in s.upper()), s
    return '\n'.join(lines).encode('utf-8') + b'\n'


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {'l0': pack(1513, {0: sprite([[0x0000]], [])}), 'l1': l1(), 'l2': l2(), 'l3': l3(), 'l4': l4(),
             's.dat': sounds(), 'gmloft.png': png(128, 144), 'strings.str': strings()}
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print(name, len(data))
