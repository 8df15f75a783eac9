#!/usr/bin/env python3
# Stands in for Leela Zero's trained network (R.raw.leelaz_default_weight): makes a small network
# in Leela Zero's weight format, version 1 (1 residual block of 8 filters). Its policy head puts
# most of the prior on pass and its value head gives the side to move 88%, so Leela Zero plays
# quickly and passes once passing wins by its own count. Writes src/main/res/raw/leelaz_default_weight
# (gzipped, but with no .gz name, which aapt would unpack); with arguments FILTERS BLOCKS OUT it
# writes a network of that size to OUT (the stand-in web server's weights, see
# stubs/www/zero.sjeng.org and the LeelaWeight table of api2.bmob.cn).
import gzip
import os
import sys

FILTERS, BLOCKS, INPUTS, POINTS = 8, 1, 18, 361
if len(sys.argv) > 3:
    FILTERS, BLOCKS = int(sys.argv[1]), int(sys.argv[2])


def row(n, value="0"):
    return " ".join([value] * n)


def conv(inputs, outputs, size):
    # weights, biases, batch-norm means, batch-norm variances
    return [row(outputs * inputs * size * size), row(outputs), row(outputs), row(outputs, "1")]


lines = ["1"]
lines += conv(INPUTS, FILTERS, 3)
for _ in range(BLOCKS):
    lines += conv(FILTERS, FILTERS, 3) + conv(FILTERS, FILTERS, 3)
lines += conv(FILTERS, 2, 1)
lines += [row((POINTS + 1) * 2 * POINTS), row(POINTS) + " 8"]  # policy: pass far ahead
lines += conv(FILTERS, 1, 1)
lines += [row(256 * POINTS), row(256), row(256), "1"]  # value: tanh(1), an 88% win rate

out = sys.argv[3] if len(sys.argv) > 3 else \
    os.path.join(os.path.dirname(__file__), "../../src/main/res/raw/leelaz_default_weight")
with gzip.GzipFile(out, "wb", 9, mtime=0) as f:
    f.write(("\n".join(lines) + "\n").encode())
