#!/usr/bin/env python3
"""Writes the game's placeholder pictures: one solid shape per PNG, in colours that tell things
apart (item kinds, building groups, regions, flags). Nothing is drawn beyond that shape.

Reads src/main/assets/item.csv and comeFamous.csv (pictures for every row) and the
aroundVillage*.csv files (how many villages each region has). Run it from the project root
again whenever those files change:  python3 scripts/make-placeholder-art.py
"""
import colorsys
import os
import struct
import zlib

RES = 'src/main/res/drawable'
ASSETS = 'src/main/assets'
# items the code builds itself, by picture folder
CODE_ITEMS = {
    '1': [175, 346],
    '2': [182, 183, 184, 198, 199, 201, 202, 203, 204, 205, 206, 208, 347],
    '4': [88, 114],
    '5': [154, 155, 179, 180, 181, 185, 194, 200, 207, 209, 348, 421]
         + list(range(219, 255)) + list(range(317, 323)),
}
FOLDER = {'1': '1', '2': '2', '3': '2', '4': '4', '5': '5', '6': '6'}


def hsv(h, s, v):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h % 1.0, s, v))


def hexrgb(text):
    return tuple(int(text[i:i + 2], 16) for i in (0, 2, 4))


def inside(shape, x, y, w, h):
    cx, cy = (w - 1) / 2, (h - 1) / 2
    if shape == 'circle':
        return (x - cx) ** 2 + (y - cy) ** 2 <= (min(w, h) / 2) ** 2
    if shape == 'diamond':
        return abs(x - cx) / (w / 2) + abs(y - cy) / (h / 2) <= 1
    if shape == 'tile':
        # the map's diamond in the lower half, where a picture stands on its tile
        return abs(x - cx) / (w / 2) + abs(y - (h * 3 / 4 - 0.5)) / (h / 4) <= 1
    return True


def png(path, w, h, rgb, shape='rect'):
    """An RGBA PNG of w x h pixels holding one solid shape (rect, circle or diamond)."""
    on, off = bytes(rgb) + b'\xff', b'\0\0\0\0'
    raw = b''.join(b'\0' + b''.join(on if inside(shape, x, y, w, h) else off for x in range(w))
                   for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as out:
        out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                  + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rows(name, separator):
    path = os.path.join(ASSETS, name)
    if not os.path.exists(path):
        print('no ' + path + ': its pictures are skipped')
        return []
    with open(path, encoding='utf-8') as f:
        return [line.rstrip('\r\n').split(separator) for line in f if line.strip()]


def drawables():
    pictures = {
        # map marks: selected, own, conquered, allied
        'check': (24, 24, (255, 214, 0), 'circle'), 'flag1': (24, 24, (30, 90, 220), 'rect'),
        'flag2': (24, 24, (220, 30, 30), 'rect'), 'flag3': (24, 24, (30, 170, 60), 'rect'),
        'man50': (50, 50, (60, 100, 200), 'circle'), 'woman50': (50, 50, (230, 110, 160), 'circle'),
        'man100': (100, 100, (60, 100, 200), 'circle'), 'woman100': (100, 100, (230, 110, 160), 'circle'),
        'ine0': (48, 48, (230, 215, 140), 'circle'), 'ine2': (48, 48, (220, 170, 30), 'circle'),
        'twitter': (40, 40, (80, 170, 240), 'circle'), 'facebook': (40, 40, (60, 90, 160), 'circle'),
        'line': (40, 40, (0, 185, 0), 'circle'),
        'seller': (48, 48, (245, 140, 20), 'diamond'), 'carpenter': (48, 48, (140, 90, 40), 'diamond'),
        'demolition': (48, 48, (150, 20, 20), 'diamond'),
        'around_village_battle_back7': (16, 16, (90, 70, 110), 'rect'),
    }
    for i, name in enumerate(['enemy2', 'enemy3', 'enemy4', 'enemy5', 'china_enemy1', 'china_enemy2']):
        pictures[name] = (160, 160, hsv(0.95 + i * 0.07, 0.7, 0.75), 'circle')
    for i, name in enumerate(['tea1', 'tea2', 'tea3', 'tea4']):
        pictures[name] = (160, 160, hsv(0.25 + i * 0.12, 0.6, 0.7), 'circle')
    scenes = ['game_over1', 'game_over2', 'game_over2_1', 'game_over2_2', 'game_over2_3',
              'game_over2_4', 'unity1', 'unity2', 'unity3']
    for i, name in enumerate(scenes):
        pictures[name] = (240, 160, hsv(i * 0.11, 0.45, 0.8), 'rect')
    for i, rank in enumerate([293, 295, 296, 297, 298, 299]):
        pictures['office_rank%d' % rank] = (40, 40, hsv(0.75 - i * 0.12, 0.8, 0.85), 'diamond')
    for i in range(4):
        pictures['special_seller_%d' % (i + 1)] = (120, 120, hsv(0.12 + i * 0.25, 0.8, 0.9), 'circle')
    for region in range(1, 9):
        # pale, so the flags on the map stand out
        pictures['around_village_map%d' % region] = (16, 16, hsv(region / 8, 0.25, 0.92), 'rect')
    for name, (w, h, rgb, shape) in pictures.items():
        png(os.path.join(RES, name + '.png'), w, h, rgb, shape)
    for name in ('ine0', 'ine2'):
        w, h, rgb, shape = pictures[name]
        png(os.path.join(ASSETS, name + '.png'), w, h, rgb, shape)


def region_counts():
    counts = []
    for region in range(1, 9):
        found = rows('aroundVillage%s.csv' % ('' if region == 1 else region), '\t')
        counts.append(len(found))
    return counts


def portraits():
    for region, count in enumerate(region_counts(), 1):
        n = '' if region == 1 else str(region)
        for around_id in range(1, count + 1):
            shade = (around_id * 3) % 7 / 6
            name = n + ('_' if n else '') + str(around_id) + '.png'
            png('%s/commander%s/aroundVillageEnemy%s' % (ASSETS, n, name), 96, 96,
                hsv(region / 8, 0.45 + 0.45 * shade, 0.95 - 0.35 * shade), 'circle')
            png('%s/commanderSilhouette%s/aroundVillageEnemySilhouette%s' % (ASSETS, n, name), 96, 96,
                (60, 60, 60), 'circle')


def items():
    # ground tile: drawn at half size on a grid stepping 32 dp right and 16 dp down; the map's
    # pictures are 64 dp high with the tile in the lower 32 dp, where the map takes the taps
    png(ASSETS + '/item/4/0.png', 128, 128, (124, 179, 66), 'tile')
    kinds = {'1': (0.14, 'circle'), '2': (0.58, 'rect'), '3': (0.07, 'rect'), '5': (0.8, 'circle'),
             '6': (0.48, 'rect')}
    table = rows('item.csv', '\t')
    groups = sorted({row[7] for row in table if row[4] == '4'})
    pictures = [(FOLDER[kind], int(item_id)) for kind, ids in CODE_ITEMS.items() for item_id in ids]
    pictures += [(FOLDER.get(row[4], ''), row) for row in table]
    for folder, item in pictures:
        row = item if isinstance(item, list) else None
        item_id = int(row[1]) if row else item
        image = row[6] if row else '%d.png' % item_id
        path = '/'.join(p for p in (ASSETS, folder and 'item/' + folder, image) if p)
        shade = 0.6 + 0.35 * (item_id * 7 % 8) / 7
        if folder == '4':
            # buildings: the tile's diamond, one colour per building group (item_effect); green
            # is left to the ground
            group = groups.index(row[7]) if row else 0
            hue = 0.4 + 0.8 * group / max(len(groups), 1)
            png(path, 128, 128, hsv(hue, 0.65, shade), 'tile')
        else:
            hue, shape = kinds.get(row[4] if row else folder, (0, 'rect'))
            png(path, 64, 64, hsv(hue, 0.7 if hue else 0, shade), shape)


def famous_and_charms():
    for row in rows('comeFamous.csv', ','):
        png(ASSETS + '/comeFamous/' + row[3], 96, 96, hsv(int(row[0]) * 0.618, 0.5, 0.8), 'circle')
    for i in range(1, 9):
        for folder, prefix, hue in (('myoji_omamori', 'myoji', 0.0), ('sengoku_omamori', 'sengoku', 0.06)):
            colour = hsv(hue + i / 8, 0.35, 0.97)  # light, so the surname written on it reads
            png('%s/%s/%s_img_%02d.png' % (ASSETS, folder, prefix, i), 80, 120, colour)
            png('%s/%s/%s_img_%02d_preview.png' % (ASSETS, folder, prefix, i), 200, 300, colour)
    for i in range(1, 16):
        png('%s/sengoku_omamori/busho_%02d.png' % (ASSETS, i), 96, 96, hsv(i / 15, 0.7, 0.8), 'circle')


if __name__ == '__main__':
    drawables()
    portraits()
    items()
    famous_and_charms()
