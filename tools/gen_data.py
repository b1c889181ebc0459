#!/usr/bin/env python3
"""Write the generated placeholder assets of src/main/assets/DATA/ (run from the project root).

Everything here is synthesised: sine-harmonic tones and noise drums for brick.toc/.dat,
pseudo-random marches for the nine .score files, one solid palette-coded shape per character
part and one plain RGBA shape per instrument part, with the .data meshes and three .ani files
(classes "band", "instr", "octopus"). Formats: see the parsers in Brick.kt, Score.kt,
CharAniData.kt and CharDrawData.kt. Python 3 stdlib only.
"""
import math
import os
import random
import struct
import zlib

OUT = os.path.join("src", "main", "assets", "DATA")
RATE, SAMPLES = 8000, 4800           # GLNoteProgram's shader hard-codes rows of 4800
LOW = 48                             # melodic rows 0..23 are MIDI 48..71
DRUM0 = 24                           # drum rows 24..35 are drum "pitches" 1..12
SCALE = 572.0 / 128                  # character units per pixel (tnzHeight 572)
written = []


def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    written.append(name)


def s8(s):
    b = s.encode("utf-8")
    return struct.pack(">B", len(b)) + b


# ---------------------------------------------------------------- brick.toc / brick.dat
def tone_row(midi):
    f = 2 * round(440 * 2 ** ((midi - 69) / 12) / 2)   # even Hz: whole cycles in the 4000-sample loop
    hs = [(h, 1 / h ** 2) for h in range(1, 7) if h * f < 3000]
    return [sum(a * math.sin(2 * math.pi * h * f * i / RATE) for h, a in hs) for i in range(SAMPLES)]


def drum_row(p, rng):
    def noise(tau, amp=1.0, hp=True):
        out, prev = [], 0.0
        for i in range(SAMPLES):
            n = rng.uniform(-1, 1)
            v = n - prev if hp else n
            prev = n
            out.append(amp * v * math.exp(-i / tau))
        return out
    if p == 6:      # bass drum: sine falling from 150 Hz to 50 Hz
        out, ph = [], 0.0
        for i in range(SAMPLES):
            ph += 2 * math.pi * (50 + 100 * math.exp(-i / 300)) / RATE
            out.append(math.sin(ph) * math.exp(-i / 1200))
        return out
    if p in (7, 8, 10, 12, 9):   # cymbals (9 is never produced; kept as a soft cymbal)
        return noise({7: 900, 8: 2200, 10: 2000, 12: 600, 9: 500}[p], {9: 0.5, 10: 0.7}.get(p, 1.0))
    body = [0.5 * math.sin(2 * math.pi * 190 * i / RATE) * math.exp(-i / 300) for i in range(SAMPLES)]
    tau = {1: 150, 2: 450, 3: 650, 4: 250, 5: 200, 11: 800}[p]
    return [a + b for a, b in zip(noise(tau, hp=False), body)]


def brick():
    rng = random.Random(12)
    # (samples, loopStart, loopEnd, peak): tones loop 800..4800; drums do not loop (loopEnd 0,
    # length 4800). Peaks stay below full scale so a 33-part band does not clip in the mix.
    rows = [(tone_row(LOW + k), 800, 4800, 14000) for k in range(24)]
    rows += [(drum_row(p, rng), SAMPLES, 0, 24000) for p in range(1, 13)]
    instr = [("flute", 60, 71), ("oboe", 60, 71), ("clarinet", 55, 71), ("bclarinet", 48, 63),
             ("bassoon", 48, 63), ("saxophone", 50, 69), ("strumpet", 60, 71), ("trumpet", 55, 70),
             ("horn", 53, 67), ("trombone", 48, 65), ("tuba", 48, 59), ("dog", 60, 71), ("car", 55, 66)]
    toc = struct.pack(">iiii", RATE, SAMPLES, len(instr) + 1, len(rows))
    for n, lo, hi in instr:
        toc += s8(n) + struct.pack(">HHH", lo, hi, lo - LOW)
    toc += s8("drum") + struct.pack(">HHH", 1, 12, DRUM0)
    dat = bytearray()
    for row, ls, le, amp in rows:
        toc += struct.pack(">ii", ls, le)
        peak = max(abs(v) for v in row) or 1
        dat += struct.pack("<%dh" % SAMPLES, *[int(round(v / peak * amp)) for v in row])
    put("brick.toc", toc)
    put("brick.dat", bytes(dat))


# ---------------------------------------------------------------- scores
# prefix, tonic pitch class (the song's first keybase), 6/8 (is68 songs), drum kit (songs whose
# Highspecs name cym/snarel/snarer)
SONGS = [("LB", 5, True, False), ("WTO", 4, False, False), ("TH", 5, False, True),
         ("NE", 3, False, False), ("EC", 10, True, False), ("LO", 8, True, True),
         ("WP", 5, True, True), ("ET", 0, False, False), ("SSF", 3, False, True)]
# part -> (role, register centre); every part that Players.kt places in the full band
PARTS = {"picc": ("mel", 84), "flute1": ("mel", 79), "flute2": ("mel2", 76), "oboe1": ("mel", 74),
         "oboe2": ("mel2", 70), "clar1": ("mel", 72), "clar2": ("after", 67), "clar3": ("after", 64),
         "scor": ("mel", 72), "cor1": ("mel", 72), "cor2": ("after", 67), "cor3": ("after", 64),
         "asax1": ("after", 67), "asax2": ("after", 63), "horn1": ("after", 65), "horn2": ("after", 62),
         "horn3": ("after", 60), "horn4": ("after", 57), "tsax": ("counter", 57), "euph": ("counter", 55),
         "trom1": ("counter", 58), "trom2": ("counter", 54), "basstrom": ("bass", 46), "bsax": ("bass", 45),
         "bassoon1": ("counter", 50), "bassoon2": ("bass", 45), "bassclar": ("bass", 45),
         "tuba1": ("bass", 36), "tuba2": ("bass", 36)}
MAJOR = [0, 2, 4, 5, 7, 9, 11]
PROGS = [[0, 5, 7, 0, 7, 0], [0, 9, 5, 7, 7, 0], [0, 7, 0, 5, 7, 0], [0, 2, 7, 0, 5, 0]]
NMEAS = 6


def near(pcs, centre):
    """MIDI note with a pitch class in pcs closest to centre."""
    return min((p for p in range(centre - 7, centre + 7) if p % 12 in pcs), key=lambda p: abs(p - centre))


def score(prefix, tonic, six8, drums):
    rng = random.Random(prefix)
    prog = rng.choice(PROGS)
    if six8:
        rhythms = [[(0, 32), (32, 16), (48, 32), (80, 16)], [(0, 16), (16, 16), (32, 16), (48, 48)],
                   [(0, 48), (48, 32), (80, 16)]]
        beats, after, alen = (0, 48), (32, 80), 12
    else:
        rhythms = [[(0, 24), (24, 24), (48, 24), (72, 24)], [(0, 36), (36, 12), (48, 48)],
                   [(0, 12), (12, 12), (24, 24), (48, 24), (72, 24)]]
        beats, after, alen = (0, 48), (24, 72), 12
    # melody as scale steps (index into the major scale, may leave 0..6)
    melody, deg = [], 4
    for m, root in enumerate(prog):
        rh = [(0, 96)] if m == NMEAS - 1 else rng.choice(rhythms)
        chord = {(tonic + root + i) % 12 for i in (0, 3 if root in (2, 9) else 4, 7)}
        notes = []
        for k, (st, ln) in enumerate(rh):
            deg += rng.choice([-2, -1, -1, 1, 1, 2])
            deg = max(-2, min(9, deg))
            if k == 0 or m == NMEAS - 1:      # strong beat: nearest chord tone
                deg = min((d for d in range(deg - 3, deg + 4)
                           if (tonic + MAJOR[d % 7]) % 12 in chord), key=lambda d: abs(d - deg))
            notes.append((st, ln, deg))
        melody.append((chord, root, notes))

    base = lambda d: tonic + 12 * (d // 7) + MAJOR[d % 7] + 60
    allm = [base(d) for _, _, ns in melody for _, _, d in ns]
    mean = sum(allm) / len(allm)

    def mpitch(d, centre):      # one octave shift per part keeps the line's contour
        return base(d) + 12 * round((centre - mean) / 12)

    names = list(PARTS) + (["bdrum", "snarer", "snarel", "cym"] if drums else [])
    out = struct.pack(">H", len(names)) + b"".join(s8(n) for n in names)
    out += struct.pack(">H", NMEAS)
    for m, (chord, root, mel) in enumerate(melody):
        rootpc = (tonic + root) % 12
        last = m == NMEAS - 1
        # the last measure's right snare rests and has no entry, so its left snare stands alone
        played = [n for n in names if not (last and n == "snarer")]
        out += struct.pack(">HH", m + 1, len(played))
        for pi, name in enumerate(names):
            if name not in played:
                continue
            role, c = PARTS.get(name, ("drum", 0))
            if role in ("mel", "mel2"):
                ns = [(s, l, mpitch(d - (2 if role == "mel2" else 0), c), 0, 0) for s, l, d in mel]
            elif role == "after":
                ns = [(0, 96, near(chord, c), 0, 0)] if last else \
                     [(s, alen, near(chord, c), 0, 0) for s in after]
            elif role == "counter":
                ns = [(0, 96, near(chord, c), 0, 0)] if last else \
                     [(0, 48, near(chord, c), 0, 0), (48, 48, near(chord, c + 3), 0, 0)]
            elif role == "bass":
                r, fifth = near({rootpc}, c), near({(rootpc + 7) % 12}, c - 5)
                ns = [(0, 48, r, 0, 0)] if last else [(beats[0], 24, r, 0, 0), (beats[1], 24, fifth, 0, 0)]
            elif name == "bdrum":
                ns = [(b, 12, 36, 0, 0) for b in beats]
            elif name == "cym":     # velocity 0: 7 (short) / 8 (long); velocity 2 short: 12
                ns = [(0, 48, 49, 0, 0)] if last else [(0, 12, 49, 0, 0), (beats[1], 12, 49, 0, 2)]
            elif name == "snarer":  # 72 -> 2; grace (length 0) -> 1
                ns = [(s, 12, 72, 0, 0) for s in after]
                if m == 2:
                    ns = [(after[0], 0, 74, 0, 0)] + ns
            else:                   # snarel: 74 -> 1
                ns = [(after[0] - 12, 12, 74, 0, 0), (after[1] - 12, 12, 74, 0, 0)]
            out += struct.pack(">BB", pi, len(ns))
            out += b"".join(struct.pack(">HHBBB", *n) for n in ns)
    put(prefix + ".score", out)


# ---------------------------------------------------------------- pictures
def png(name, w, h, pix):
    """pix(x, y) -> (r, g, b, a) with x, y in pixels from the centre, y up."""
    raw = bytearray()
    for r in range(h):
        raw.append(0)
        for c in range(w):
            raw += bytes(pix(c + 0.5 - w / 2, h / 2 - r - 0.5))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    put(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def inside(shape, x, y, r):
    x0, y0, x1, y1 = r
    cx, cy, hx, hy = (x0 + x1) / 2, (y0 + y1) / 2, (x1 - x0) / 2 - 1, (y1 - y0) / 2 - 1
    u, v = (x - cx) / hx, (y - cy) / hy
    if shape == "ellipse":
        return u * u + v * v <= 1
    if shape == "diamond":
        return abs(u) + abs(v) <= 1
    k = 0.35 if shape == "round" else 0.0
    du, dv = max(abs(u) - (1 - k), 0) / k if k else 0, max(abs(v) - (1 - k), 0) / k if k else 0
    return abs(u) <= 1 and abs(v) <= 1 and du * du + dv * dv <= 1


def char_png(name, w, h, regions):
    """Palette-coded picture for GLCharProgram: R=255, G=16*cell+8, B=0, A=255 inside."""
    def pix(x, y):
        for shape, rect, cell in regions:
            if inside(shape, x, y, rect):
                return (255, 16 * cell + 8, 0, 255)
        return (0, 0, 0, 0)
    png(name, w, h, pix)


def rgba_png(name, w, h, regions):
    def pix(x, y):
        for shape, rect, col in regions:
            if inside(shape, x, y, rect):
                return col + (255,)
        return (0, 0, 0, 0)
    png(name, w, h, pix)


def hsv(hue, s, v):
    i, f = int(hue // 60) % 6, (hue % 60) / 60
    p, q, t = v * (1 - s), v * (1 - s * f), v * (1 - s * (1 - f))
    return tuple(int(255 * c) for c in [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][i])


def palette(name, hue0):
    """32x32: entry c (colour suffix -c) = rows 4c..4c+3; cell k = columns 2k, 2k+1."""
    def pix(x, y):
        col, row = int(x + 16), int(16 - y)
        c, k = row // 4, col // 2
        return hsv((hue0 + 45 * c + 25 * k) % 360, 0.55 + 0.05 * (k % 3), 0.95 - 0.04 * k) + (255,)
    png(name + ".palette.png", 32, 32, pix)


# ---------------------------------------------------------------- .data meshes
def data(name, aniclass, scale, zones, quads):
    """zones: (name, parent, x, y, type); quads: (zone, (x0, y0, x1, y1)), all z = 1, stack 0."""
    idx = {z[0]: i for i, z in enumerate(zones)}
    out = s8(aniclass) + struct.pack(">fh", scale, len(zones))
    for zn, parent, x, y, typ in zones:
        assert parent < idx[zn]
        out += s8(zn) + struct.pack(">hfffffff", parent, 0.0, typ, x, y, 0.0, 0.0, 0.0)
    verts, faces = [], []
    for zn, (x0, y0, x1, y1) in quads:
        b = len(verts)
        verts += [(idx[zn], x0, y0), (idx[zn], x1, y0), (idx[zn], x1, y1), (idx[zn], x0, y1)]
        # CCW with y up, plus the same triangles wound CW: culling keeps one of each pair
        faces += [(b, b + 1, b + 2), (b, b + 2, b + 3), (b, b + 2, b + 1), (b, b + 3, b + 2)]
    out += struct.pack(">h", len(verts)) + b"".join(struct.pack(">hfff", z, x, y, 1.0) for z, x, y in verts)
    out += struct.pack(">h", len(faces)) + b"".join(struct.pack(">hhh", *f) for f in faces)
    put(name + ".data", out)


# animal: (w, h, shape, root zone names, upper zone, palette hue)
ANIMALS = {"raccoon": (64, 128, "ellipse", ["foot"], "head", 0),
           "cat2": (64, 128, "round", ["shift"], "head", 30),
           "elephant": (96, 128, "ellipse", ["shift"], "head", 200),
           "bird": (48, 64, "diamond", ["foot"], "head", 50),
           "cat": (56, 112, "round", ["shift"], "head", 280),
           "giraffe": (48, 160, "round", ["bfoot"], "neck", 40),
           "dog": (64, 112, "ellipse", ["shift", "bfoot"], "head", 120),
           "car": (128, 64, "round", ["shift"], "head", 330)}


def animal(name):
    w, h, shape, roots, upper, hue = ANIMALS[name]
    zones = [(roots[0], -1, 0, 4 - h / 2, 1)] + [(r, 0, 0, 4 - h / 2, 0) for r in roots[1:]]
    zones.append((upper, 0, 0, 0, 1))
    ui = len(zones) - 1
    if upper != "head":
        zones.append(("head", ui, 0, h / 4, 0))
    zones += [("mouth", len(zones) - 1, 0.3 * w, 0.3 * h, 0), ("hand", 0, 0.25 * w, -0.05 * h, 0)]
    char_png(name + ".png", w, h, [(shape, (-w / 2, -h / 2, w / 2, h / 2), 0)])
    palette(name, hue)
    data(name, "band", SCALE, zones, [(roots[0], (-w / 2, -h / 2, w / 2, 0)), (upper, (-w / 2, 0, w / 2, h / 2))])


# instrument: (w, h, shape, colour)
INSTRS = {"tuba": (64, 64, "ellipse", (200, 160, 40)), "horn": (48, 48, "ellipse", (210, 170, 60)),
          "bassoon": (20, 96, "round", (120, 70, 30)), "oboe": (12, 64, "rect", (40, 30, 30)),
          "flute": (88, 8, "rect", (200, 200, 210)), "trumpet": (64, 20, "round", (230, 190, 70)),
          "clarinet": (12, 64, "rect", (25, 25, 25)), "bclarinet": (16, 80, "round", (30, 30, 40)),
          "bsax": (32, 80, "round", (190, 150, 50)), "tsax": (28, 72, "round", (200, 160, 60)),
          "asax": (24, 64, "round", (215, 175, 70)), "snare": (48, 32, "rect", (230, 230, 240)),
          "stick": (48, 6, "round", (150, 100, 50))}


def instruments():
    for n, (w, h, shape, col) in INSTRS.items():
        rgba_png(n + ".png", w, h, [(shape, (-w / 2, -h / 2, w / 2, h / 2), col)])
        data(n, "instr", SCALE, [("root", -1, 0, 0, 0)], [("root", (-w / 2, -h / 2, w / 2, h / 2))])
    # rtuba and rtuba_1 share rtuba.png: rtuba the tubing (left), rtuba_1 the bell (right)
    rgba_png("rtuba.png", 64, 64, [("round", (-32, -24, 8, 24), (190, 150, 40)),
                                   ("ellipse", (8, -16, 32, 32), (230, 190, 70))])
    data("rtuba", "instr", SCALE, [("root", -1, 0, 0, 0)], [("root", (-32, -32, 8, 32))])
    data("rtuba_1", "instr", SCALE, [("root", -1, 0, 0, 0)], [("root", (8, -32, 32, 32))])
    # trombonens_0 (tube, left) and trombonens_1 (bell, right) share trombonens.png; tbell.png
    # is trombonens_2. All roots sit at the mouthpiece (-60, 0) so the parts line up.
    ts = 2.0
    rgba_png("trombonens.png", 128, 32, [("round", (-64, -4, 0, 4), (220, 180, 60)),
                                        ("ellipse", (0, -14, 64, 14), (235, 195, 75))])
    data("trombonens_0", "instr", ts, [("root", -1, -60, 0, 0), ("anchor", 0, -20, 0, 0)],
         [("root", (-64, -16, 0, 16))])
    data("trombonens_1", "instr", ts, [("root", -1, -60, 0, 0)], [("root", (0, -16, 64, 16))])
    rgba_png("tbell.png", 48, 48, [("ellipse", (-24, -24, 24, 24), (240, 200, 90))])
    data("trombonens_2", "instr", ts, [("root", -1, -92, 0, 0)], [("root", (-24, -24, 24, 24))])
    rgba_png("tslide.png", 192, 12, [("round", (-96, -6, 96, 6), (205, 165, 55))])
    data("tslide", "instr", 0.8, [("root", -1, -96, 0, 0)], [("root", (-96, -6, 96, 6))])


def octopus():
    # Three shared 128x128 sheets. octopus_3..7 all use Players.octospec, and CharAnimation
    # caches zone matrices per (spec, frame, facing), so those five share one skeleton
    # (root, arm); octopus_1 and _2 have inline specs and their own stick zone. Every root is
    # (0, -60) so the seven drum players, drawn at the same spot, line up.
    R, ARM = ("root", -1, 0, -60, 1), ("arm", 0, 0, -20, 1)
    sheets = {"octo_back.png": [("ellipse", (-40, -20, 40, 60), 0), ("ellipse", (-64, 0, -40, 64), 1),
                                ("round", (40, -40, 64, 30), 2)],
              "octo_mid.png": [("round", (-48, -64, 48, -20), 0), ("ellipse", (40, 16, 64, 64), 1)],
              "octo_snare.png": [("round", (8, -40, 56, 0), 0), ("round", (-56, -40, -8, 0), 1)]}
    for n, regs in sheets.items():
        char_png(n, 128, 128, regs)
    parts = {"octopus_7": ([R, ARM], [("root", (-40, -20, 40, 60))]),
             "octopus_5": ([R, ARM], [("arm", (-64, 0, -40, 64))]),
             "octopus_6": ([R, ARM], [("arm", (40, -40, 64, 30))]),
             "octopus_3": ([R, ARM], [("root", (-48, -64, 48, -20))]),
             "octopus_4": ([R, ARM], [("arm", (40, 16, 64, 64))]),
             "octopus_1": ([R, ("rstick", 0, 10, -20, 1)], [("rstick", (8, -40, 56, 0))]),
             "octopus_2": ([R, ("lstick", 0, -10, -20, 1)], [("lstick", (-56, -40, -8, 0))])}
    for n, (zones, quads) in parts.items():
        data(n, "octopus", SCALE, zones, quads)
        if n not in ("octopus_2", "octopus_4"):    # those two draw with octopus_1's / _3's palette
            palette(n, 90 + 35 * int(n[-1]))


# ---------------------------------------------------------------- .ani
def ani(fname, cls, anis, keys):
    """anis: [(name, loop)]; keys: zone -> {ani name: angle}. A key sits on every animation's
    start frame, so getAngle never extrapolates past the last key (no 0/0)."""
    starts, t = {}, 0
    for n, loop in anis:
        starts[n], t = t, t + loop
    out = b""
    for zn, angles in keys.items():
        ks = [(starts[n], angles.get(n, 0.0)) for n, _ in anis]
        out += struct.pack(">hh", len(ks), 0) + s8(zn) + b"".join(struct.pack(">hf", f, a) for f, a in ks)
    out += struct.pack(">h", -1) + s8(cls)
    out += b"".join(s8(n) + struct.pack(">h", loop) for n, loop in anis) + b"\x00"
    put(fname + ".ani", out)


def anis():
    tilt = {"rplay1": 0, "rplay2": 6, "bsplay1": 0, "bsplay2": 6, "rrplay1": 0, "rrplay2": 6,
            "rbsplay1": 0, "rbsplay2": 6, "c2play1": -4, "c2play2": 4, "eoboe1": 0, "eoboe2": 6,
            "reoboe1": 0, "reoboe2": -6, "bplay1": 0, "bplay2": 10, "bplay3": -10, "cplay1": -4,
            "cplay2": 4, "gplay1": 0, "gplay2": 6, "gplay2rev": -6, "dplay1": 0, "dplay2": 6,
            "dclar1": 0, "dclar2": 6, "dbclar1": 0, "dbclar2": 6, "rdclar1": 0, "rdclar2": -6,
            "rdbclar1": 0, "rdbclar2": -6, "dogup": 12, "dogdown": -12, "flyup": 15, "stand": 0}
    ani("band", "band", [(n, 10) for n in tilt], {"head": tilt, "neck": tilt})
    ani("instr", "instr", [("stand", 10)], {})
    arm = {"down": 0, "low": 12, "mid": 24, "high": 36, "slow": 6, "shigh": 42}
    ani("octopus", "octopus", [(n, 10) for n in arm],
        {"arm": arm, "rstick": arm, "lstick": {k: -v for k, v in arm.items()}})


def main():
    os.makedirs(OUT, exist_ok=True)
    brick()
    for s in SONGS:
        score(*s)
    for n in ANIMALS:
        animal(n)
    instruments()
    octopus()
    anis()
    for f in os.listdir(OUT):          # drop files from earlier runs that are no longer written
        if f not in written:
            os.remove(os.path.join(OUT, f))
    print("%d files, %d bytes in %s" % (len(written), sum(os.path.getsize(os.path.join(OUT, f))
                                                         for f in written), OUT))


if __name__ == "__main__":
    main()
