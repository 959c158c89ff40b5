package com.google.android.ads.gms.internal.ads;

/**
 * The state words that the ads engine's mixing steps (tv) update in place. Each field starts at 0
 * and holds whatever the last step folded into it.
 */
final class zzbz {
    long A, B, C, D, F, G, H, I, J, K, L, M;
    long N, O, P, Q, S, T, V, W, X, Y, a, b;
    long c, d, e, f, g, h, i, j, k, l, n, o;
    long p, q, r, s, t, u, v, w, x, y, z, aA;
    long aB, aC, aD, aE, aG, aH, aI, aJ, aK, aL, aN, aO;
    long aP, aQ, aR, aS, aT, aU, aV, aW, aX, aY, aZ, aa;
    long ab, ac, ae, af, ag, ah, ai, aj, ak, al, am, an;
    long ao, ap, aq, ar, as, at, au, av, aw, ax, ay, az;
    long bA, bB, bC, bD, bE, bF, bG, bH, bI, bJ, bK, bL;
    long bM, bN, bO, bP, bQ, bR, bT, bU, bV, bW, bX, bY;
    long bZ, ba, bb, bc, bd, be, bg, bh, bi, bj, bk, bl;
    long bm, bn, bo, bp, bq, br, bs, bt, bu, bv, bw, bx;
    long by, bz, cb, cc, cd, ce, cf, cg, ch, ci;
}
