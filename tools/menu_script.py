#!/usr/bin/env python3
"""Writes the menu script src/main/resources/r/327680.bin that ScriptEngine.load reads.

Nodes 0..26 are script nodes (a NodeState each), 27..45 pages (screens the game draws itself,
left with -2 through their first branch) and 46..63 choice nodes (GameCanvas2.hasFeature picks
the first or the second jump). Items, soft keys, branches and jumps name events; an event leads
to the node in EVENTS (-1: none) and is also passed to GameCanvas2.onCommand. Texts are ids of
src/main/resources/text.txt. Run from the repository root: python3 tools/menu_script.py
"""
import struct

OK, BACK = 1, 3  # soft-key commands: OK chooses the selected item, BACK goes back (NodeState)
EVENTS = {1: 4, 2: 34, 3: 61, 4: 41, 5: 39, 6: 43, 8: 29, 9: 62, 10: 30, 11: 45, 12: 10,
          13: 40, 14: 62, 15: 41, 16: 43, 17: 34, 22: 0, 23: 34, 24: 0, 25: 4, 35: 14, 36: 28,
          37: 19, 38: 41, 39: 7, 40: 8, 41: 22, 42: 23, 43: 44, 44: 31, 45: 60, 46: 61, 47: 0,
          30: 4, 33: 4, 48: 9}
KINDS = 6
START = 27

# Items: ('item', text, event), ('choice', text, [option texts], event), ('text', text), None (a
# hidden slot). Text -1 is none: node 0's items 5, 7, 8, 10 and node 10's item 3 get fixed labels.
NODES = {
    0: dict(kind=0, title=-1, keys=(OK, None), items=[
        ('item', -1, 44), None, ('item', 300, 45), None, None, ('item', -1, 5), ('item', 301, 46),
        ('item', -1, 10), ('item', -1, 8), ('item', 302, 1), ('item', -1, 35), ('item', 303, 39),
        None, ('item', 304, 13)]),
    4: dict(kind=0, title=302, keys=(OK, BACK), items=[
        ('choice', 305, [306, 307], 26), None, None, None, None,
        ('item', 308, 42), ('item', 309, 37), ('item', 310, 40), ('item', 324, 48)]),
    # The sound prompt (it stays out of the history): 30 switches sound and music on, 33 off.
    9: dict(kind=0, title=324, style=4, keys=(OK, BACK), items=[
        ('text', 325), ('item', 326, 30), ('item', 327, 33)]),
    7: dict(kind=0, title=303, style=1, align=4, keys=(None, BACK), items=[('text', 311)]),
    8: dict(kind=0, title=310, style=1, align=4, keys=(None, BACK), items=[('text', 312)]),
    10: dict(kind=1, title=313, keys=(OK, (BACK, 17)), items=[
        ('item', 314, 17), ('choice', 305, [306, 307], 18), None, ('choice', -1, [-1], 20), None,
        ('item', 315, 41), ('item', 328, 21)]),
    19: dict(kind=0, title=316, keys=(OK, BACK), items=[
        ('item', 317, 4), ('item', 318, 4), ('item', 319, 4)]),
    22: dict(kind=2, title=315, style=4, keys=(OK, BACK), items=[
        ('text', 323), ('item', 321, 22), ('item', 322, 12)]),
    23: dict(kind=0, title=308, style=4, keys=(OK, BACK), items=[
        ('text', 320), ('item', 321, 25), ('item', 322, 1)]),
}
# Pages 27..45: (kind, branches).
PAGES = {27: (4, [36]), 28: (4, [3]), 31: (3, [47]), 32: (3, [47]), 33: (3, [47]), 34: (2, []),
         35: (3, [47]), 36: (3, [47]), 37: (2, []), 38: (2, []), 41: (5, []), 43: (5, []),
         44: (5, []), 45: (2, [])}
# Choices 46..63: (jump when hasFeature is true, jump when false); others go to the main menu.
CHOICES = {60: (38, 37), 61: (43, 37), 62: (11, 2)}

NO_MEDIA = struct.pack('>ib', -1, 0)


def node(spec):
    keys = b''
    for key in spec['keys']:
        command, event = key if isinstance(key, tuple) else (-1 if key is None else key, 255)
        keys += struct.pack('>bB', command, event)
    out = struct.pack('>BBBBi', len(spec['items']), 1, spec.get('align', 1), spec.get('style', 0),
                      spec['title']) + NO_MEDIA + struct.pack('>B', 1) + keys
    for item in spec['items']:
        if item is None:
            out += b'\x05'
        elif item[0] == 'item':
            out += struct.pack('>Bi', 0, item[1]) + NO_MEDIA * 3 + struct.pack('>B', item[2])
        elif item[0] == 'choice':
            out += struct.pack('>Bi', 1, item[1]) + NO_MEDIA * 4 + struct.pack('>B', len(item[2]))
            out += b''.join(struct.pack('>i', t) for t in item[2]) + NO_MEDIA * len(item[2])
            out += struct.pack('>B', item[3])
        else:
            out += struct.pack('>Bi', 4, item[1]) + NO_MEDIA
    return out


def main():
    records, kinds = [], []
    empty = node(dict(title=-1, keys=(None, None), items=[]))
    for n in range(27):
        records.append(node(NODES[n]) if n in NODES else empty)
        kinds.append(NODES[n]['kind'] if n in NODES else -1)
    for n in range(27, 46):
        kind, branches = PAGES.get(n, (-1, []))
        records.append(struct.pack('>B', len(branches)) + bytes(branches))
        kinds.append(kind)
    for n in range(46, 64):
        records.append(bytes(CHOICES.get(n, (47, 47))))
        kinds.append(-1)
    count = max(EVENTS) + 1
    head = struct.pack('>BB', count, 0) + b''.join(struct.pack('>h', EVENTS.get(e, -1)) for e in range(count))
    head += struct.pack('>BBBB', KINDS, 27, 19, 18) + struct.pack('>64b', *kinds)
    offset = len(head) + 2 * 64 + 1
    offsets, body, seen = [], b'', {}
    for record in records:  # equal records (the unused nodes) share one copy
        if record not in seen:
            seen[record] = offset + len(body)
            body += record
        offsets.append(seen[record])
    data = head + struct.pack('>64h', *offsets) + struct.pack('>B', START) + body
    with open('src/main/resources/r/327680.bin', 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main()
