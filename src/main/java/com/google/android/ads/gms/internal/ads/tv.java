/*
 * Applies one fixed round of bitwise mixing to a shared zzbz object. tv keeps a reference to that
 * object, and its single method a, required by tp, rewrites dozens of the object's fields in place
 * using only AND, OR, XOR and AND-NOT. Each statement reads whatever the fields hold at that
 * instant, so one field often serves first as an input, then as scratch, then as a result that
 * later statements read. Results are folded into longer-lived fields in the form x = t ^ x, and
 * the round's outcome is whatever the object holds on return. A second call starts from those
 * updated values, so the number and order of calls change the result.
 */
package com.google.android.ads.gms.internal.ads;

/**
 * Holds no state besides the zzbz reference, so two tv instances built on the same object act on
 * one shared set of fields, and their calls interleave on that object.
 */
final class tv implements tp {
    /** Shared state that this step updates in place. */
    private final zzbz a;
    
    /**
     * Keeps the given object without copying it. Nothing checks for null, so a null argument only
     * fails with a NullPointerException on the first field access inside a.
     */
    tv(zzbz state) {
        this.a = state;
    }
    
    /**
     * Runs the whole network in one straight pass with no loops or branches, so every field it
     * assigns is assigned on every call, whatever the values are. Because ~ is applied to the
     * fields, they are integer types, and since every operator works bit by bit, each bit position
     * is an independent copy of the same boolean circuit. The examples below use four-bit values
     * written in binary.
     */
    @Override
    public final void a (byte[] input, byte[] output) {
        // bo is scratch for one line here: it takes the bits of D that are clear in T and is
        // folded into bT straight away. Example: D = 1100 and T = 1010 give 0100.
        this.a.bo = this.a.D & ~this.a.T;
                this.a.bT = this.a.bo ^ this.a.bT;
                // This second value of bo, aZ ^ (ab | T), is not touched again until L has been
                // updated, where it is combined with L. aZ still holds its entry value here
                // because aZ is only reassigned after L.
                this.a.bo = this.a.ab | this.a.T;
                this.a.bo = this.a.aZ ^ this.a.bo;
                // aK = T ^ D feeds bL and az on the next two lines and then stays unchanged until
                // it is ORed with the updated L much further down, so nothing inserted in between
                // may write aK.
                this.a.aK = this.a.T ^ this.a.D;
                this.a.bL = this.a.aK ^ this.a.ab;
                this.a.az = this.a.aK & ~this.a.ab;
                // bJ = T & D. The two steps after it compute bJ ^ (bJ & ~ab), which reduces to bJ
                // & ab: with bJ = 1100 and ab = 1010, bJ & ~ab = 0100, and XOR with bJ gives 1000.
                this.a.bJ = this.a.T & this.a.D;
                this.a.bK = this.a.bJ & ~this.a.ab;
                this.a.bK = this.a.bJ ^ this.a.bK;
                // cd and bi both start from ab | bJ. cd has aZ folded in right away, while bi
                // keeps the raw OR until L is merged into it.
                this.a.cd = this.a.ab | this.a.bJ;
                this.a.cd = this.a.aZ ^ this.a.cd;
                this.a.bi = this.a.ab | this.a.bJ;
                // Since bJ is T & D, D & ~bJ reduces to D & ~T. Example: D = 1100 and T = 1010
                // give bJ = 1000 and ba = 0100.
                this.a.ba = this.a.D & ~this.a.bJ;
                this.a.ap = this.a.ab | this.a.ba;
                this.a.ap = this.a.aZ ^ this.a.ap;
                // ci and bz both start from bJ & ~ab and then take T and D respectively. The
                // selection is recomputed for bz because ci no longer holds it once T has been
                // XORed in.
                this.a.ci = this.a.bJ & ~this.a.ab;
                this.a.ci = this.a.T ^ this.a.ci;
                this.a.bz = this.a.bJ & ~this.a.ab;
                this.a.bz = this.a.D ^ this.a.bz;
                this.a.aE &= ~this.a.I;
                this.a.aE = this.a.aV ^ this.a.aE;
                // au is read here before this method has written it, so its entry value takes part
                // in the result.
                this.a.au = this.a.I | this.a.au;
                this.a.au = this.a.aW ^ this.a.au;
                this.a.au = this.a.Y & ~this.a.au;
                this.a.au = this.a.aE ^ this.a.au;
                // First fold into h: the masked au is XORed in. h is read in this updated form
                // until it is folded again near the end.
                this.a.h = this.a.au ^ this.a.h;
                this.a.au = this.a.A & this.a.I;
                this.a.au = this.a.c ^ this.a.au;
                // These four XORs chain: bD, av and aH each absorb the running value and pass it
                // on, so z ends up XORed with c ^ (A & I) and the entry values of bD, av and aH.
                // The three intermediate fields are overwritten right after, so that combination
                // survives only in z.
                this.a.bD = this.a.au ^ this.a.bD;
                this.a.av = this.a.bD ^ this.a.av;
                this.a.aH = this.a.av ^ this.a.aH;
                this.a.z = this.a.aH ^ this.a.z;
                // From here on z holds its updated value. z is not assigned again in this method,
                // so every later read of z, including the final XOR into bE, sees this value.
                this.a.aH = this.a.r & ~this.a.z;
                this.a.av = this.a.z | this.a.r;
                // r ^ (z | r) reduces to z & ~r: with z = 1010 and r = 1100, z | r = 1110, and XOR
                // with r leaves 0010. The result is then masked by H and cleared wherever j is
                // set.
                this.a.bD = this.a.z | this.a.r;
                this.a.bD = this.a.r ^ this.a.bD;
                this.a.bD = this.a.H & ~this.a.bD;
                this.a.bD &= ~this.a.j;
                // bc takes z | bc here and keeps that value until the bZ result is folded into it
                // in the af block below.
                this.a.bc = this.a.z | this.a.bc;
                // bn, bC and af form another chain: bn picks up bZ with I's bits cleared, bC
                // absorbs bn, and af absorbs bC. af therefore changes by bZ ^ (bn & ~I) ^ bC, all
                // using entry values.
                this.a.bn &= ~this.a.I;
                this.a.bn = this.a.bZ ^ this.a.bn;
                this.a.bC = this.a.bn ^ this.a.bC;
                this.a.af = this.a.bC ^ this.a.af;
                // bC is reused as scratch holding af & P. It is read by the bR, bn and later bZ
                // steps, so it must not be rewritten before them.
                this.a.bC = this.a.af & this.a.P;
                this.a.bR = this.a.bC ^ this.a.bR;
                // bR takes the bits of bC ^ bR, has d ORed in, and is then XORed with af. d is
                // still its entry value because d is only reassigned after ai is formed.
                this.a.bR |= this.a.d;
                this.a.bR = this.a.af ^ this.a.bR;
                // bC ^ (H & bC) reduces to bC & ~H: bC = 1100 and H = 1010 give H & bC = 1000, and
                // 0100 after the XOR.
                this.a.bn = this.a.H & this.a.bC;
                this.a.bn = this.a.bC ^ this.a.bn;
                this.a.aY = this.a.bn ^ this.a.aY;
                this.a.aY = this.a.z | this.a.aY;
                // bn now holds P & ~bC. bZ and au both take H & ~bn, but au is immediately
                // narrowed by d, while bZ waits for the ao steps below.
                this.a.bn = this.a.P & ~this.a.bC;
                this.a.bZ = this.a.H & ~this.a.bn;
                this.a.au = this.a.H & ~this.a.bn;
                this.a.au = this.a.d & ~this.a.au;
                this.a.aE = this.a.bn ^ this.a.H;
                this.a.aW = this.a.P & ~this.a.af;
                this.a.aW = this.a.H & this.a.aW;
                this.a.aV = this.a.d & ~this.a.aW;
                // bp is updated with af and used for aw, then rewritten as H & af for ae. The
                // first value is lost once aw is built.
                this.a.bp = this.a.af ^ this.a.bp;
                this.a.aw = this.a.bp | this.a.d;
                this.a.aw = this.a.z | this.a.aw;
                this.a.aw = this.a.bp ^ this.a.aw;
                this.a.aw = this.a.X | this.a.aw;
                this.a.bp = this.a.H & this.a.af;
                this.a.ae = this.a.bp & ~this.a.d;
                // bu is scratch for af & ~P, which is folded into bY. The updated bY is read again
                // when bZ is formed from ao.
                this.a.bu = this.a.af & ~this.a.P;
                this.a.bY = this.a.bu ^ this.a.bY;
                this.a.bu = this.a.d & this.a.bY;
                this.a.bu = this.a.z | this.a.bu;
                // bI = af | P feeds ao, aV and, later, bu.
                this.a.bI = this.a.af | this.a.P;
                this.a.ao = this.a.bI ^ this.a.ao;
                this.a.au = this.a.ao ^ this.a.au;
                this.a.aY = this.a.au ^ this.a.aY;
                this.a.aV = this.a.bI ^ this.a.aV;
                this.a.aV &= ~this.a.z;
                this.a.au = this.a.d & ~this.a.af;
                // ao = af ^ P is the shared term for the following block: it feeds aD, bN, bZ
                // (twice), bu and bO.
                this.a.ao = this.a.af ^ this.a.P;
                // aD is built up by alternating masks and XORs with H, bn, d, bp, z, ae and X,
                // then folded into bb. Each step reads the previous aD, so the order of these
                // lines is fixed.
                this.a.aD = this.a.H & this.a.ao;
                this.a.aD = this.a.bn ^ this.a.aD;
                this.a.aD = this.a.d & ~this.a.aD;
                this.a.aD = this.a.bp ^ this.a.aD;
                this.a.aD &= ~this.a.z;
                this.a.aD = this.a.ae ^ this.a.aD;
                this.a.aD = this.a.X | this.a.aD;
                this.a.aD = this.a.aY ^ this.a.aD;
                // bb absorbs the whole aD chain. A similar build for bu follows and ends in a.
                this.a.bb = this.a.aD ^ this.a.bb;
                this.a.bN = this.a.ao ^ this.a.bN;
                this.a.bN ^= this.a.d;
                // bZ passes through three values here. First, ao ^ bZ, masked by ~d and merged
                // with aE, is folded into bc. It is then rebuilt as aE ^ (d & ao) for aV, and
                // again from H & ao for bu.
                this.a.bZ = this.a.ao ^ this.a.bZ;
                this.a.bZ &= ~this.a.d;
                this.a.bZ = this.a.aE ^ this.a.bZ;
                this.a.bc = this.a.bZ ^ this.a.bc;
                this.a.bZ = this.a.d & this.a.ao;
                this.a.bZ = this.a.aE ^ this.a.bZ;
                this.a.aV = this.a.bZ ^ this.a.aV;
                this.a.bZ = this.a.H & this.a.ao;
                this.a.bZ = this.a.bC ^ this.a.bZ;
                this.a.bZ |= this.a.d;
                this.a.bZ = this.a.bY ^ this.a.bZ;
                this.a.bu = this.a.bZ ^ this.a.bu;
                this.a.bu &= ~this.a.X;
                this.a.bu = this.a.bc ^ this.a.bu;
                // this.a.a is the zzbz field named a, reached through tv's own field a; it has
                // nothing to do with the method a. It absorbs bu after bu was built from bZ, bc
                // and X.
                this.a.a = this.a.bu ^ this.a.a;
                // bu is rebuilt from scratch here, so the value folded into a above is gone. This
                // new bu is combined with aw and folded into o.
                this.a.bu = this.a.H & ~this.a.ao;
                this.a.bu = this.a.bI ^ this.a.bu;
                this.a.bu |= this.a.d;
                this.a.bu = this.a.aW ^ this.a.bu;
                this.a.bu &= ~this.a.z;
                this.a.bu = this.a.bN ^ this.a.bu;
                this.a.aw = this.a.bu ^ this.a.aw;
                this.a.o = this.a.aw ^ this.a.o;
                // au is rebuilt from bO ^ ao and the earlier d & ~af, then merged with z, bR, X
                // and aV and folded into K.
                this.a.bO = this.a.ao ^ this.a.bO;
                this.a.au = this.a.bO ^ this.a.au;
                this.a.au = this.a.z | this.a.au;
                this.a.au = this.a.bR ^ this.a.au;
                this.a.au |= this.a.X;
                this.a.au = this.a.aV ^ this.a.au;
                this.a.K = this.a.au ^ this.a.K;
                // au = g | K is left untouched across the whole middle of the method. It is only
                // consumed when ah is folded into it, after S and g have been combined.
                this.a.au = this.a.g | this.a.K;
                // ah and W chain: ah takes bA | ah and then s, and W absorbs ah. W then gates as,
                // bU, bB and aP in the next lines.
                this.a.ah = this.a.bA | this.a.ah;
                this.a.ah = this.a.s ^ this.a.ah;
                this.a.W = this.a.ah ^ this.a.W;
                // as, bU, bB and aP each take W with part of themselves or another field. aP ends
                // as the fold into L, while bU and bB stay pending for p and b.
                this.a.as &= this.a.W;
                this.a.as = this.a.bt ^ this.a.as;
                this.a.bU = this.a.W & ~this.a.bU;
                this.a.bU = this.a.bs ^ this.a.bU;
                this.a.bU &= ~this.a.aI;
                this.a.bB = this.a.W & ~this.a.bB;
                this.a.bB = this.a.bX ^ this.a.bB;
                this.a.aP = this.a.W & ~this.a.aP;
                this.a.aP = this.a.bk ^ this.a.aP;
                this.a.aP = this.a.aI | this.a.aP;
                this.a.aP = this.a.as ^ this.a.aP;
                // L is updated here and read by most of the following block. It is updated a
                // second time after O is computed, and reads in between see this value.
                this.a.L = this.a.aP ^ this.a.L;
                // aZ still holds its entry value here. It is reassigned only after L has been
                // merged into cd, cc, bK and c.
                this.a.aP = this.a.L | this.a.aZ;
                this.a.aP = this.a.cb ^ this.a.aP;
                this.a.aP = this.a.h & ~this.a.aP;
                this.a.bL ^= this.a.L;
                this.a.cb = this.a.L & ~this.a.bQ;
                this.a.cb = this.a.bK ^ this.a.cb;
                this.a.as = this.a.cb & this.a.h;
                this.a.as = this.a.cb ^ this.a.as;
                this.a.as = this.a.aj & ~this.a.as;
                this.a.bi = this.a.L | this.a.bi;
                this.a.bi = this.a.az ^ this.a.bi;
                this.a.bi = this.a.h & this.a.bi;
                this.a.cd &= ~this.a.L;
                this.a.cd = this.a.aL ^ this.a.cd;
                this.a.cd = this.a.h & ~this.a.cd;
                // Combines L with the bo value set near the top, clearing the bits of L where that
                // bo is set, then XORs in bQ before bQ itself is rewritten.
                this.a.bo = this.a.L & ~this.a.bo;
                this.a.bo = this.a.bQ ^ this.a.bo;
                this.a.cd = this.a.bo ^ this.a.cd;
                this.a.cc &= ~this.a.L;
                this.a.cc = this.a.ab ^ this.a.cc;
                // cc gets L's bits cleared and ab XORed in, and is combined with aP before aj
                // masks it. aP then carries this into the c fold.
                this.a.aP = this.a.cc ^ this.a.aP;
                this.a.aP = this.a.aj & this.a.aP;
                // bK is bJ & ab from the top. Clearing L's bits, XORing in bJ, masking with h and
                // adding bL gives the term that, together with aP, is folded into c.
                this.a.bK &= ~this.a.L;
                this.a.bK = this.a.bJ ^ this.a.bK;
                this.a.bK = this.a.h & ~this.a.bK;
                this.a.bK = this.a.bL ^ this.a.bK;
                this.a.aP = this.a.bK ^ this.a.aP;
                // c is updated here. The lines right after derive several masks from bF and this
                // new c.
                this.a.c = this.a.aP ^ this.a.c;
                // aP, bK and cc all receive the same bF | c and only diverge later. bo becomes bF
                // ^ (c | bF), which reduces to c & ~bF: bF = 1010 and c = 1100 give c | bF = 1110,
                // and 0100 after the XOR.
                this.a.aP = this.a.bF | this.a.c;
                this.a.bK = this.a.bF | this.a.c;
                this.a.bL = this.a.bF & ~this.a.c;
                this.a.cc = this.a.bF | this.a.c;
                this.a.bo = this.a.c | this.a.bF;
                this.a.bo = this.a.bF ^ this.a.bo;
                // aZ is reassigned only now, after its entry value was used above for cd, ap and
                // aP.
                this.a.aZ = this.a.L | this.a.aZ;
                this.a.aZ = this.a.bT ^ this.a.aZ;
                this.a.ap = this.a.L | this.a.ap;
                this.a.ap = this.a.bQ ^ this.a.ap;
                this.a.bi = this.a.ap ^ this.a.bi;
                this.a.ap = this.a.v & ~this.a.L;
                this.a.bQ &= ~this.a.L;
                this.a.bQ = this.a.ci ^ this.a.bQ;
                // ci = L | f, then both bT and aL take v & ci. Clearing f's bits afterwards leaves
                // L & ~f: L = 1100 and f = 1010 give L | f = 1110, and 0100 after clearing.
                this.a.ci = this.a.L | this.a.f;
                this.a.bT = this.a.v & this.a.ci;
                this.a.aL = this.a.v & this.a.ci;
                this.a.ci &= ~this.a.f;
                this.a.bT = this.a.ci ^ this.a.bT;
                this.a.bT = this.a.D & ~this.a.bT;
                this.a.ci = this.a.v & ~this.a.L;
                this.a.cb = this.a.v & this.a.L;
                this.a.bk = this.a.f & ~this.a.L;
                this.a.aL = this.a.bk ^ this.a.aL;
                this.a.aX = this.a.aL ^ this.a.aX;
                // aX is masked by aG after absorbing aL ^ aX. This aX then feeds the split against
                // br two steps later.
                this.a.aX = this.a.aG & this.a.aX;
                this.a.bk = this.a.v & this.a.bk;
                this.a.bk = this.a.f ^ this.a.bk;
                this.a.aL = this.a.L & this.a.f;
                this.a.cb = this.a.aL ^ this.a.cb;
                this.a.cb = this.a.D & ~this.a.cb;
                this.a.cb = this.a.bk ^ this.a.cb;
                this.a.bX = this.a.v & this.a.aL;
                this.a.bX = this.a.D & ~this.a.bX;
                this.a.bX = this.a.bq ^ this.a.bX;
                this.a.aX = this.a.bX ^ this.a.aX;
                // bX must take aX | br before aX is narrowed to br & aX on the next line. Swapping
                // the two lines would make bX read the narrowed value.
                this.a.bX = this.a.aX | this.a.br;
                this.a.aX = this.a.br & this.a.aX;
                this.a.bq = this.a.v & ~this.a.aL;
                this.a.bq = this.a.D & ~this.a.bq;
                this.a.bs = this.a.v & ~this.a.aL;
                this.a.bs = this.a.L ^ this.a.bs;
                // aS, bs and ci are each built from the L, v and f terms and masked by aG. They
                // meet br below, and their sums reach I, aa and ak.
                this.a.aS = this.a.bs ^ this.a.aS;
                this.a.aS = this.a.aG & ~this.a.aS;
                this.a.ci = this.a.aL ^ this.a.ci;
                this.a.bs = this.a.D & this.a.ci;
                this.a.bs = this.a.bk ^ this.a.bs;
                this.a.bs = this.a.aG & ~this.a.bs;
                this.a.ci = this.a.D & this.a.ci;
                this.a.aL = this.a.f & ~this.a.aL;
                this.a.ap = this.a.aL ^ this.a.ap;
                this.a.ci = this.a.ap ^ this.a.ci;
                this.a.ci = this.a.aG & ~this.a.ci;
                this.a.ci = this.a.cb ^ this.a.ci;
                this.a.aL = this.a.v & ~this.a.aL;
                this.a.aL = this.a.L ^ this.a.aL;
                this.a.bT = this.a.aL ^ this.a.bT;
                this.a.aS = this.a.bT ^ this.a.aS;
                this.a.bT = this.a.aS | this.a.br;
                this.a.bT = this.a.ci ^ this.a.bT;
                // bT absorbs W, which at this point is the value from the ah fold above. cc is
                // then formed from the bits of this bT that are not in bF | c.
                this.a.bT ^= this.a.W;
                this.a.cc = this.a.bT & ~this.a.cc;
                this.a.aS = this.a.br & this.a.aS;
                this.a.aS = this.a.ci ^ this.a.aS;
                this.a.I = this.a.aS ^ this.a.I;
                this.a.aS = this.a.bo & ~this.a.I;
                this.a.bq = this.a.aL ^ this.a.bq;
                this.a.bs = this.a.bq ^ this.a.bs;
                this.a.aX = this.a.bs ^ this.a.aX;
                // aa and ak each absorb a term built from bs: aa takes the version mixed with aX,
                // and ak takes the version mixed with bX.
                this.a.aa = this.a.aX ^ this.a.aa;
                this.a.bX = this.a.bs ^ this.a.bX;
                this.a.ak = this.a.bX ^ this.a.ak;
                // a ^ (ak & ~a) reduces to a | ak: with a = 1100 and ak = 1010, ak & ~a = 0010,
                // and XOR with a gives 1110.
                this.a.bX = this.a.ak & ~this.a.a;
                this.a.bX = this.a.a ^ this.a.bX;
                this.a.bs = this.a.ak & this.a.a;
                // aK still holds T ^ D from the top. Here it is widened by L, mixed with bz and h,
                // and folded with bQ and as into w.
                this.a.aK = this.a.L | this.a.aK;
                this.a.aK = this.a.bz ^ this.a.aK;
                this.a.aK = this.a.h & ~this.a.aK;
                this.a.aK = this.a.bQ ^ this.a.aK;
                this.a.as = this.a.aK ^ this.a.as;
                this.a.w = this.a.as ^ this.a.w;
                this.a.aU = this.a.L | this.a.aU;
                this.a.aU = this.a.az ^ this.a.aU;
                this.a.aU = this.a.h & ~this.a.aU;
                this.a.aU = this.a.ba ^ this.a.aU;
                this.a.aU = this.a.aj & ~this.a.aU;
                this.a.aU = this.a.bi ^ this.a.aU;
                this.a.e = this.a.aU ^ this.a.e;
                // These lines split e and u into their overlap regions. With e = 1100 and u =
                // 1010: aU = 1000, bi = 0010 (u & ~e), ba = 0100 (e & ~u), as = 0010, bQ = 0110,
                // bz = 1110, and aX = bz & ~u = 0100, the same as ba.
                this.a.aU = this.a.e & this.a.u;
                this.a.bi = this.a.u & ~this.a.aU;
                this.a.ba = this.a.e & ~this.a.u;
                this.a.az = this.a.ba & ~this.a.K;
                this.a.as = this.a.u & ~this.a.e;
                this.a.aK = this.a.K & this.a.as;
                this.a.bQ = this.a.e ^ this.a.u;
                this.a.bz = this.a.u | this.a.e;
                this.a.aX = this.a.bz & ~this.a.u;
                // bJ, still T & D from the top, is widened by L and merged through bj, h, aZ, aj
                // and cd into q.
                this.a.bJ = this.a.L | this.a.bJ;
                this.a.bJ = this.a.bj ^ this.a.bJ;
                this.a.bJ &= this.a.h;
                this.a.bJ = this.a.aZ ^ this.a.bJ;
                this.a.bJ &= this.a.aj;
                this.a.bJ = this.a.cd ^ this.a.bJ;
                this.a.q = this.a.bJ ^ this.a.q;
                // bd is widened by aI and waits until bl is folded into it for t. bh, after XOR
                // with bg, joins bU on the way to p.
                this.a.bd = this.a.W & ~this.a.bd;
                this.a.bd = this.a.n ^ this.a.bd;
                this.a.bd = this.a.aI | this.a.bd;
                this.a.bh = this.a.W & this.a.bh;
                this.a.bh = this.a.bg ^ this.a.bh;
                this.a.bU = this.a.bh ^ this.a.bU;
                // p is updated, then bU = p ^ N. From here p and N drive a block of masks with aj
                // and F.
                this.a.p = this.a.bU ^ this.a.p;
                this.a.bU = this.a.p ^ this.a.N;
                this.a.bh = this.a.bU & this.a.F;
                this.a.bh = this.a.bV ^ this.a.bh;
                this.a.at = this.a.bh ^ this.a.at;
                // bh = p & ~aj. bg becomes bh ^ (bh & ~N), which reduces to bh & N: bh = 1100 and
                // N = 1010 give 0100 after clearing and 1000 after the XOR. The result is then
                // masked with F.
                this.a.bh = this.a.p & ~this.a.aj;
                this.a.bV = this.a.aj | this.a.bh;
                this.a.bV &= ~this.a.N;
                this.a.bg = this.a.bh & ~this.a.N;
                this.a.bg = this.a.bh ^ this.a.bg;
                this.a.bg &= this.a.F;
                this.a.n = this.a.bh ^ this.a.N;
                this.a.n = this.a.F & this.a.n;
                // bh is widened with N only after bg and n have read its narrower value.
                this.a.bh = this.a.N | this.a.bh;
                this.a.bJ = this.a.p ^ this.a.aj;
                this.a.bG = this.a.bJ ^ this.a.bG;
                this.a.cd = this.a.p & ~this.a.N;
                this.a.aq = this.a.cd ^ this.a.aq;
                this.a.aq &= ~this.a.x;
                this.a.cd = this.a.p & ~this.a.N;
                this.a.cd = this.a.bJ ^ this.a.cd;
                this.a.cd &= this.a.F;
                this.a.cd = this.a.bV ^ this.a.cd;
                this.a.cd = this.a.x | this.a.cd;
                // bV = p | aj feeds aZ = F & ~bV for aB, and is then widened by N and XORed with
                // p.
                this.a.bV = this.a.p | this.a.aj;
                this.a.aZ = this.a.F & ~this.a.bV;
                this.a.aZ = this.a.bU ^ this.a.aZ;
                this.a.aB = this.a.aZ ^ this.a.aB;
                this.a.bV = this.a.N | this.a.bV;
                this.a.bV = this.a.p ^ this.a.bV;
                // aZ = aj & ~p, so aj & ~aZ reduces to aj & p: aj = 1100 and p = 1010 give aZ =
                // 0100 and bU = 1000.
                this.a.aZ = this.a.aj & ~this.a.p;
                this.a.bU = this.a.aj & ~this.a.aZ;
                this.a.bU = this.a.N | this.a.bU;
                this.a.bU = this.a.aZ ^ this.a.bU;
                this.a.bU = this.a.F & this.a.bU;
                this.a.bU = this.a.bJ ^ this.a.bU;
                this.a.ce = this.a.bU ^ this.a.ce;
                this.a.ay = this.a.aZ ^ this.a.ay;
                this.a.ay &= ~this.a.x;
                this.a.ay = this.a.bg ^ this.a.ay;
                this.a.ay = this.a.h & ~this.a.ay;
                this.a.ay = this.a.aB ^ this.a.ay;
                // G is updated. With q = 1100 and G = 1010, the following lines give ay = 0010 (G
                // & ~q), aB = 1000 (G & q), bU = 1000, bj = 1110, bq = 0100, aL = bq | G = 1110
                // and ci = 0110.
                this.a.G = this.a.ay ^ this.a.G;
                this.a.ay = this.a.G & ~this.a.q;
                this.a.aB = this.a.G & ~this.a.ay;
                this.a.bg = this.a.a | this.a.G;
                this.a.bU = this.a.G & this.a.q;
                this.a.bJ = this.a.bU & this.a.a;
                this.a.bj = this.a.q | this.a.G;
                this.a.bq = this.a.q & ~this.a.G;
                this.a.aL = this.a.bq | this.a.G;
                this.a.ci = this.a.q ^ this.a.G;
                this.a.cb = this.a.a | this.a.ci;
                // n was set from F and bh earlier. It is now merged with N | aZ and bM, masked by
                // h, and combined with ce before reaching Y.
                this.a.aZ = this.a.N | this.a.aZ;
                this.a.n = this.a.aZ ^ this.a.n;
                this.a.bM = this.a.n ^ this.a.bM;
                this.a.bM = this.a.h & this.a.bM;
                this.a.bM = this.a.ce ^ this.a.bM;
                this.a.Y = this.a.bM ^ this.a.Y;
                this.a.bM = this.a.p & this.a.aj;
                this.a.bh = this.a.bM ^ this.a.bh;
                this.a.bh = this.a.F | this.a.bh;
                this.a.bh = this.a.by ^ this.a.bh;
                this.a.aQ = this.a.bh ^ this.a.aQ;
                this.a.aQ &= this.a.h;
                this.a.aQ = this.a.at ^ this.a.aQ;
                // C is updated. by and ce both become g & ~C & ~K (ce is taken from by before by
                // is narrowed in place), and n holds g & ~C.
                this.a.C = this.a.aQ ^ this.a.C;
                this.a.aQ = this.a.C | this.a.g;
                this.a.aQ = this.a.K & ~this.a.aQ;
                this.a.at = this.a.C | this.a.K;
                this.a.bh = this.a.C | this.a.g;
                this.a.by = this.a.g & ~this.a.C;
                this.a.ce = this.a.by & ~this.a.K;
                this.a.by &= ~this.a.K;
                this.a.n = this.a.g & ~this.a.C;
                // bM, here p & aj, is cleared wherever N is set. Both F masks of it then feed into
                // ac.
                this.a.bM &= ~this.a.N;
                this.a.aZ = this.a.bM & this.a.F;
                this.a.aZ = this.a.bG ^ this.a.aZ;
                this.a.aq = this.a.aZ ^ this.a.aq;
                this.a.aq = this.a.h & ~this.a.aq;
                this.a.bM = this.a.F & ~this.a.bM;
                this.a.bM = this.a.bV ^ this.a.bM;
                this.a.cd = this.a.bM ^ this.a.cd;
                this.a.aq = this.a.cd ^ this.a.aq;
                // ac absorbs the aq chain. aq is then reassigned as ac & ~a.
                this.a.ac = this.a.aq ^ this.a.ac;
                this.a.aq = this.a.ac & ~this.a.a;
                this.a.bl = this.a.W & ~this.a.bl;
                this.a.bl = this.a.aR ^ this.a.bl;
                this.a.bd = this.a.bl ^ this.a.bd;
                // t is updated and drives the next block through masks with d, l, J, aN, aO, bm
                // and bE. It is updated again after O is computed.
                this.a.t = this.a.bd ^ this.a.t;
                this.a.bd = this.a.d & ~this.a.t;
                this.a.bd = this.a.bE ^ this.a.bd;
                this.a.bd &= ~this.a.l;
                this.a.cg = this.a.t | this.a.cg;
                this.a.cg = this.a.aN ^ this.a.cg;
                this.a.cg ^= this.a.l;
                // bl, aR, cd, bM, bV and aZ are all built from t combined with aO, bm, J, d, aN
                // and l. The results meet af and B before reaching Q and M.
                this.a.bl = this.a.aO & ~this.a.t;
                this.a.bl = this.a.bm ^ this.a.bl;
                this.a.aR = this.a.t | this.a.aN;
                this.a.aR = this.a.d ^ this.a.aR;
                this.a.be = this.a.aR ^ this.a.be;
                this.a.aR = this.a.J & ~this.a.t;
                this.a.aR = this.a.aO ^ this.a.aR;
                this.a.aR &= this.a.l;
                this.a.cd = this.a.t | this.a.J;
                this.a.cd = this.a.aN ^ this.a.cd;
                this.a.cd = this.a.l | this.a.cd;
                this.a.bM = this.a.t | this.a.J;
                this.a.bV = this.a.bm ^ this.a.t;
                this.a.bV = this.a.l & ~this.a.bV;
                this.a.bV = this.a.bM ^ this.a.bV;
                this.a.bV = this.a.af | this.a.bV;
                this.a.bM = this.a.d & ~this.a.t;
                this.a.bM = this.a.l | this.a.bM;
                // bE ^ (bE & ~t) reduces to bE & t: bE = 1100 and t = 1010 give 0100, and then
                // 1000.
                this.a.aZ = this.a.bE & ~this.a.t;
                this.a.aZ = this.a.bE ^ this.a.aZ;
                this.a.bw = this.a.aZ ^ this.a.bw;
                this.a.bw = this.a.af | this.a.bw;
                this.a.bd = this.a.aZ ^ this.a.bd;
                this.a.bd = this.a.af | this.a.bd;
                this.a.aR = this.a.aZ ^ this.a.aR;
                this.a.aR &= ~this.a.af;
                this.a.aR = this.a.t ^ this.a.aR;
                this.a.aR = this.a.B & ~this.a.aR;
                this.a.cf = this.a.aZ ^ this.a.cf;
                this.a.aZ = this.a.l | this.a.t;
                this.a.bV = this.a.aZ ^ this.a.bV;
                this.a.bV = this.a.B & ~this.a.bV;
                this.a.aZ = this.a.bm & ~this.a.t;
                this.a.aZ = this.a.J ^ this.a.aZ;
                this.a.aZ &= this.a.l;
                this.a.aZ = this.a.J ^ this.a.aZ;
                this.a.aZ = this.a.af | this.a.aZ;
                this.a.bG = this.a.t | this.a.aN;
                // bE is narrowed by t only after its earlier reads above. bm and aN are likewise
                // rewritten further down only after their last reads as inputs. Reordering would
                // feed narrowed values into those reads.
                this.a.bE &= ~this.a.t;
                this.a.bE = this.a.aO ^ this.a.bE;
                this.a.ax = this.a.bE ^ this.a.ax;
                this.a.ax &= ~this.a.af;
                this.a.ax = this.a.cg ^ this.a.ax;
                this.a.cg = this.a.bv & ~this.a.t;
                this.a.cg = this.a.d ^ this.a.cg;
                this.a.cg &= this.a.l;
                this.a.cg = this.a.bG ^ this.a.cg;
                this.a.bw = this.a.cg ^ this.a.bw;
                this.a.bm &= ~this.a.t;
                this.a.bm = this.a.aN ^ this.a.bm;
                this.a.aN = this.a.l & ~this.a.bm;
                this.a.aN = this.a.bl ^ this.a.aN;
                this.a.aZ = this.a.aN ^ this.a.aZ;
                this.a.bV = this.a.aZ ^ this.a.bV;
                // Q and M each absorb a sum of terms from the t block: Q through aN, aZ and the B
                // mask, and M through bm, bd and aR.
                this.a.Q = this.a.bV ^ this.a.Q;
                this.a.bM = this.a.bm ^ this.a.bM;
                this.a.bd = this.a.bM ^ this.a.bd;
                this.a.aR = this.a.bd ^ this.a.aR;
                this.a.M = this.a.aR ^ this.a.M;
                // ch = bv ^ (t | ch) is read twice: here into cd, and later into aJ before S.
                this.a.ch = this.a.t | this.a.ch;
                this.a.ch = this.a.bv ^ this.a.ch;
                this.a.cd = this.a.ch ^ this.a.cd;
                this.a.cd &= ~this.a.af;
                this.a.cd = this.a.cf ^ this.a.cd;
                this.a.cd = this.a.B & ~this.a.cd;
                this.a.cd = this.a.bw ^ this.a.cd;
                // y is updated and is not reassigned later in this method. The lines that follow
                // combine y, c, bF, bT and G into cc, aL, aP, cd, aR, bG, bK and bd.
                this.a.y = this.a.cd ^ this.a.y;
                this.a.cd = this.a.c | this.a.y;
                this.a.aP = this.a.cd ^ this.a.aP;
                this.a.cc = this.a.aP ^ this.a.cc;
                this.a.cc = this.a.G & ~this.a.cc;
                this.a.cd = this.a.bF | this.a.cd;
                this.a.cd = this.a.bT | this.a.cd;
                this.a.aL = this.a.y & this.a.aL;
                this.a.aL = this.a.G ^ this.a.aL;
                this.a.bw = this.a.bF | this.a.y;
                this.a.cf = this.a.y & this.a.bq;
                // Four splits of c and y appear in this stretch: bv = c ^ y, aL = c & ~y, aZ = y &
                // c and bd = y & ~c. With c = 1100 and y = 1010 these are 0110, 0100, 1000 and
                // 0010.
                this.a.bv = this.a.c ^ this.a.y;
                this.a.aR = this.a.bT | this.a.bv;
                this.a.bd = this.a.bv & ~this.a.bF;
                this.a.bd = this.a.c ^ this.a.bd;
                this.a.bM = this.a.bv ^ this.a.bF;
                this.a.bm = this.a.bv & ~this.a.bF;
                this.a.bV = this.a.y & this.a.G;
                this.a.bV = this.a.a | this.a.bV;
                this.a.bV = this.a.aL ^ this.a.bV;
                this.a.aL = this.a.c & ~this.a.y;
                this.a.aZ = this.a.aL & ~this.a.bF;
                this.a.aZ &= ~this.a.bT;
                this.a.cd = this.a.aL ^ this.a.cd;
                this.a.cd = this.a.G & ~this.a.cd;
                this.a.aN = this.a.aL | this.a.y;
                this.a.bl = this.a.aN ^ this.a.bF;
                this.a.aZ = this.a.bl ^ this.a.aZ;
                this.a.aL &= ~this.a.bT;
                this.a.aL = this.a.aP ^ this.a.aL;
                this.a.aL = this.a.G & this.a.aL;
                this.a.aL = this.a.aZ ^ this.a.aL;
                this.a.aZ = this.a.y & this.a.c;
                this.a.aP = this.a.aZ & ~this.a.bT;
                this.a.aP = this.a.bd ^ this.a.aP;
                this.a.aP = this.a.G & ~this.a.aP;
                this.a.bl = this.a.aZ & ~this.a.bF;
                this.a.bl = this.a.aZ ^ this.a.bl;
                this.a.aR = this.a.bl ^ this.a.aR;
                this.a.aR = this.a.G & ~this.a.aR;
                this.a.bl &= ~this.a.bT;
                this.a.bl = this.a.bw ^ this.a.bl;
                this.a.aP = this.a.bl ^ this.a.aP;
                this.a.aZ = this.a.bT | this.a.aZ;
                this.a.aZ = this.a.bM ^ this.a.aZ;
                this.a.cd = this.a.aZ ^ this.a.cd;
                this.a.aZ = this.a.ci ^ this.a.y;
                this.a.bM = this.a.y & ~this.a.bq;
                this.a.bM = this.a.bU ^ this.a.bM;
                this.a.bl = this.a.y & this.a.bU;
                this.a.cb = this.a.bl ^ this.a.cb;
                this.a.bl = this.a.y & ~this.a.bF;
                this.a.bK = this.a.y ^ this.a.bK;
                this.a.bw = this.a.bT & ~this.a.bK;
                this.a.bw = this.a.bd ^ this.a.bw;
                this.a.aR = this.a.bw ^ this.a.aR;
                this.a.bw = this.a.y & ~this.a.ci;
                this.a.bw = this.a.ci ^ this.a.bw;
                this.a.bj = this.a.y & ~this.a.bj;
                this.a.bj = this.a.bq ^ this.a.bj;
                this.a.bd = this.a.y & ~this.a.c;
                // cg = y & ~bd reduces to y & c because bd is y & ~c: with y = 1010 and c = 1100,
                // bd = 0010 and cg = 1000.
                this.a.cg = this.a.y & ~this.a.bd;
                this.a.bG = this.a.bF | this.a.cg;
                this.a.bG = this.a.bv ^ this.a.bG;
                this.a.bG &= ~this.a.bT;
                this.a.bG = this.a.bK ^ this.a.bG;
                this.a.cc = this.a.bG ^ this.a.cc;
                this.a.bm = this.a.cg ^ this.a.bm;
                this.a.bl = this.a.cg ^ this.a.bl;
                this.a.cg = this.a.bd & ~this.a.bF;
                this.a.cg = this.a.bd ^ this.a.cg;
                this.a.bG = this.a.G & ~this.a.cg;
                this.a.bK = this.a.bF | this.a.bd;
                this.a.bK = this.a.bd ^ this.a.bK;
                this.a.bK = this.a.bT & ~this.a.bK;
                this.a.bK = this.a.bv ^ this.a.bK;
                this.a.bG = this.a.bK ^ this.a.bG;
                this.a.bK = this.a.bT | this.a.bd;
                this.a.bK = this.a.bl ^ this.a.bK;
                this.a.bK = this.a.G & this.a.bK;
                this.a.bK = this.a.cg ^ this.a.bK;
                this.a.bd = this.a.bF | this.a.bd;
                this.a.bd = this.a.aN ^ this.a.bd;
                this.a.bd = this.a.bT | this.a.bd;
                this.a.bd = this.a.bm ^ this.a.bd;
                // bd ends with G folded in. aR, bd, aP and cd leave this block as the terms that
                // are combined with O further down.
                this.a.bd ^= this.a.G;
                this.a.bm = this.a.y & ~this.a.ay;
                this.a.bm = this.a.aB ^ this.a.bm;
                this.a.aN = this.a.a | this.a.bm;
                this.a.aN = this.a.bj ^ this.a.aN;
                this.a.bm = this.a.a | this.a.bm;
                this.a.bm = this.a.ay ^ this.a.bm;
                this.a.bj = this.a.y & ~this.a.G;
                this.a.bj = this.a.bq ^ this.a.bj;
                this.a.bj = this.a.a | this.a.bj;
                this.a.bj = this.a.bM ^ this.a.bj;
                this.a.aB = this.a.y & ~this.a.aB;
                this.a.aB = this.a.ci ^ this.a.aB;
                this.a.aB = this.a.a | this.a.aB;
                this.a.aB = this.a.cf ^ this.a.aB;
                // G ^ (y & ~G) reduces to G | y: G = 1010 and y = 1100 give 0100 and then 1110. ci
                // is then this value with a's bits cleared, XORed with y.
                this.a.cf = this.a.y & ~this.a.G;
                this.a.cf = this.a.G ^ this.a.cf;
                this.a.ci = this.a.cf & ~this.a.a;
                this.a.ci = this.a.y ^ this.a.ci;
                this.a.cf = this.a.a | this.a.cf;
                this.a.ay = this.a.y & this.a.ay;
                this.a.ay = this.a.G ^ this.a.ay;
                this.a.cf = this.a.ay ^ this.a.cf;
                this.a.bM = this.a.a | this.a.ay;
                this.a.bM = this.a.aZ ^ this.a.bM;
                this.a.bq = this.a.y & ~this.a.G;
                this.a.bq = this.a.a | this.a.bq;
                this.a.bq = this.a.bw ^ this.a.bq;
                this.a.bU = this.a.y & this.a.bU;
                this.a.bU = this.a.q ^ this.a.bU;
                this.a.bU = this.a.a & this.a.bU;
                this.a.bU = this.a.aZ ^ this.a.bU;
                // aJ gathers ch, af, be, B and ax and is folded into S.
                this.a.aJ = this.a.ch ^ this.a.aJ;
                this.a.aJ = this.a.af | this.a.aJ;
                this.a.aJ = this.a.be ^ this.a.aJ;
                this.a.aJ &= this.a.B;
                this.a.aJ = this.a.ax ^ this.a.aJ;
                this.a.S = this.a.aJ ^ this.a.S;
                // With S = 1100 and g = 1010, the following lines give aJ = 0100 (S & ~g), ax =
                // 0010 (g & ~S), aZ = 0110, cg = 1000, bl = g & ~cg = 0010 and ap = 1110. aJ is
                // later recomputed as ap & ~g, which is the same 0100.
                this.a.aJ = this.a.S & ~this.a.g;
                this.a.ax = this.a.g & ~this.a.S;
                this.a.be = this.a.ax & ~this.a.C;
                this.a.be = this.a.ax ^ this.a.be;
                this.a.be &= ~this.a.K;
                this.a.ax &= ~this.a.C;
                this.a.ax = this.a.aJ ^ this.a.ax;
                this.a.ch = this.a.ax & ~this.a.K;
                this.a.ax &= ~this.a.K;
                this.a.aZ = this.a.S ^ this.a.g;
                this.a.bw = this.a.aZ & ~this.a.C;
                this.a.cg = this.a.S & this.a.g;
                this.a.bl = this.a.g & ~this.a.cg;
                this.a.at = this.a.bl ^ this.a.at;
                // bv = aJ ^ (C | bl) ^ K. It is later masked by ai into aO and at, which are
                // folded into d.
                this.a.bv = this.a.C | this.a.bl;
                this.a.bv = this.a.aJ ^ this.a.bv;
                this.a.bv ^= this.a.K;
                this.a.bh = this.a.bl ^ this.a.bh;
                this.a.bE = this.a.bh & ~this.a.K;
                this.a.ax = this.a.bh ^ this.a.ax;
                this.a.n = this.a.cg ^ this.a.n;
                this.a.ce = this.a.n ^ this.a.ce;
                this.a.aO = this.a.cg & ~this.a.C;
                this.a.aO &= ~this.a.K;
                this.a.aO = this.a.bl ^ this.a.aO;
                this.a.bl = this.a.C | this.a.cg;
                this.a.ap = this.a.g | this.a.S;
                this.a.bk = this.a.ap & ~this.a.C;
                this.a.bt = this.a.C | this.a.ap;
                // ap ^ (C | ap) reduces to C & ~ap before K is XORed in.
                this.a.bt = this.a.ap ^ this.a.bt;
                this.a.bt ^= this.a.K;
                this.a.ah = this.a.C | this.a.ap;
                this.a.ah = this.a.aJ ^ this.a.ah;
                // Consumes the au = g | K kept since the K fold. The result is masked by ai and
                // later folded into x.
                this.a.au = this.a.ah ^ this.a.au;
                this.a.ah = this.a.ap & ~this.a.C;
                this.a.ah = this.a.cg ^ this.a.ah;
                this.a.ah &= ~this.a.K;
                this.a.aJ = this.a.ap & ~this.a.g;
                this.a.ch = this.a.aJ ^ this.a.ch;
                this.a.bw = this.a.aJ ^ this.a.bw;
                this.a.by = this.a.bw ^ this.a.by;
                this.a.bw = this.a.K & ~this.a.bw;
                this.a.bw = this.a.bh ^ this.a.bw;
                this.a.bh = this.a.C | this.a.aJ;
                this.a.bh = this.a.cg ^ this.a.bh;
                this.a.bE = this.a.bh ^ this.a.bE;
                this.a.bk = this.a.aJ ^ this.a.bk;
                this.a.bk = this.a.K | this.a.bk;
                this.a.bk = this.a.n ^ this.a.bk;
                this.a.ap = this.a.C | this.a.ap;
                this.a.ap = this.a.aZ ^ this.a.ap;
                this.a.ah = this.a.ap ^ this.a.ah;
                // W here holds the value from the ah fold. It is masked by aA and mixed with ar,
                // and its use ends with aI and the fold into b. Right after, W is reused as
                // scratch for b ^ r.
                this.a.W = this.a.aA & this.a.W;
                this.a.W = this.a.ar ^ this.a.W;
                this.a.aI = this.a.W | this.a.aI;
                this.a.aI = this.a.bB ^ this.a.aI;
                // b is updated and is used for the rest of the method together with r, z, H and j.
                this.a.b = this.a.aI ^ this.a.b;
                // aI = r & b, so r & ~aI reduces to r & ~b.
                this.a.aI = this.a.r & this.a.b;
                this.a.bB = this.a.r & ~this.a.aI;
                this.a.bB = this.a.z | this.a.bB;
                this.a.bB = this.a.H & this.a.bB;
                this.a.av = this.a.aI ^ this.a.av;
                this.a.av = this.a.H & ~this.a.av;
                this.a.bD = this.a.av ^ this.a.bD;
                this.a.bD = this.a.al | this.a.bD;
                this.a.av = this.a.aI & ~this.a.z;
                this.a.av = this.a.aI ^ this.a.av;
                this.a.aI = this.a.H & this.a.av;
                this.a.av = this.a.H & ~this.a.av;
                this.a.W = this.a.b ^ this.a.r;
                // ar and aA both take z | W. aA then becomes W ^ (z | W), which reduces to z & ~W.
                // Likewise, W ^ (W & ~z) for ap reduces to W & z.
                this.a.ar = this.a.z | this.a.W;
                this.a.aA = this.a.z | this.a.W;
                this.a.aA = this.a.W ^ this.a.aA;
                this.a.aA = this.a.H & ~this.a.aA;
                this.a.ap = this.a.W & ~this.a.z;
                this.a.ap = this.a.W ^ this.a.ap;
                this.a.aI = this.a.ap ^ this.a.aI;
                this.a.bB = this.a.ap ^ this.a.bB;
                this.a.aH = this.a.W ^ this.a.aH;
                this.a.aA = this.a.aH ^ this.a.aA;
                this.a.aA = this.a.j | this.a.aA;
                this.a.aA = this.a.bB ^ this.a.aA;
                this.a.aA = this.a.al | this.a.aA;
                this.a.bB = this.a.H & this.a.aH;
                this.a.aH &= ~this.a.H;
                this.a.W = this.a.z | this.a.W;
                this.a.W = this.a.b ^ this.a.W;
                this.a.ap = this.a.b & ~this.a.r;
                this.a.ap ^= this.a.z;
                this.a.aH = this.a.ap ^ this.a.aH;
                this.a.aZ = this.a.z | this.a.b;
                this.a.aZ = this.a.H & ~this.a.aZ;
                this.a.aZ = this.a.W ^ this.a.aZ;
                this.a.aZ &= ~this.a.j;
                this.a.W = this.a.b | this.a.r;
                this.a.n = this.a.H & this.a.W;
                this.a.n = this.a.ap ^ this.a.n;
                this.a.aZ = this.a.n ^ this.a.aZ;
                this.a.W &= ~this.a.r;
                this.a.bB = this.a.W ^ this.a.bB;
                this.a.bB = this.a.j | this.a.bB;
                this.a.bB = this.a.aI ^ this.a.bB;
                this.a.bB = this.a.al & this.a.bB;
                // ai is updated via an. ai is then split against w, M, aa and several earlier
                // terms.
                this.a.an = this.a.b | this.a.an;
                this.a.an = this.a.aT ^ this.a.an;
                this.a.ai = this.a.an ^ this.a.ai;
                this.a.an = this.a.M | this.a.ai;
                this.a.by = this.a.ai & ~this.a.by;
                this.a.by = this.a.ax ^ this.a.by;
                this.a.at = this.a.ai & this.a.at;
                this.a.at = this.a.be ^ this.a.at;
                this.a.at |= this.a.aa;
                // be = ai & ~w, so ax = w | be equals w | ai. Further down, bw = w & ~ai and aO =
                // w & ~bw, which equals w & ai.
                this.a.be = this.a.ai & ~this.a.w;
                this.a.ax = this.a.w | this.a.be;
                this.a.aQ = this.a.ai & ~this.a.aQ;
                this.a.aQ = this.a.bE ^ this.a.aQ;
                this.a.bl = this.a.ai & ~this.a.bl;
                this.a.bl = this.a.ch ^ this.a.bl;
                this.a.bl = this.a.aa | this.a.bl;
                this.a.ch = this.a.w | this.a.ai;
                this.a.aO = this.a.ai & this.a.aO;
                this.a.aO = this.a.bv ^ this.a.aO;
                this.a.at = this.a.aO ^ this.a.at;
                // d is updated here. Earlier reads of d used its entry value, while the later mask
                // on af and P reads this one.
                this.a.d = this.a.at ^ this.a.d;
                this.a.ah = this.a.ai & ~this.a.ah;
                this.a.ah = this.a.bw ^ this.a.ah;
                this.a.bl = this.a.ah ^ this.a.bl;
                this.a.bl ^= this.a.r;
                this.a.ah = this.a.ai & this.a.w;
                this.a.bw = this.a.w & ~this.a.ai;
                this.a.at = this.a.M & ~this.a.bw;
                this.a.aO = this.a.w & ~this.a.bw;
                this.a.au = this.a.ai & this.a.au;
                this.a.au = this.a.bt ^ this.a.au;
                this.a.au = this.a.aa | this.a.au;
                this.a.au = this.a.aQ ^ this.a.au;
                // x absorbs au. Earlier reads of x used its entry value, and the later p masks
                // read this value.
                this.a.x = this.a.au ^ this.a.x;
                this.a.ce = this.a.ai & this.a.ce;
                this.a.ce = this.a.bk ^ this.a.ce;
                this.a.ce &= ~this.a.aa;
                this.a.ce = this.a.by ^ this.a.ce;
                // f is updated here. Before this point, the L and v block read f's entry value.
                this.a.f = this.a.ce ^ this.a.f;
                this.a.ce = this.a.ai ^ this.a.w;
                this.a.bx = this.a.b | this.a.bx;
                this.a.bx = this.a.aC ^ this.a.bx;
                this.a.k = this.a.bx ^ this.a.k;
                // bx = r ^ (b & ~z) is folded into av. bx is then rebuilt as b ^ (z | b), which
                // reduces to z & ~b.
                this.a.bx = this.a.b & ~this.a.z;
                this.a.bx = this.a.r ^ this.a.bx;
                this.a.av = this.a.bx ^ this.a.av;
                this.a.bx = this.a.z | this.a.b;
                this.a.bx = this.a.b ^ this.a.bx;
                this.a.aC = this.a.H & ~this.a.bx;
                this.a.aC = this.a.ar ^ this.a.aC;
                this.a.aC = this.a.j | this.a.aC;
                this.a.bH = this.a.b | this.a.bH;
                this.a.bH = this.a.bW ^ this.a.bH;
                // i is updated and then acts as a mask for each of bV, cb, ay, bq, cf, ci and bg,
                // whose results are folded into P, B, F and aG.
                this.a.i = this.a.bH ^ this.a.i;
                this.a.bV = this.a.i & this.a.bV;
                this.a.bV = this.a.bm ^ this.a.bV;
                this.a.bV = this.a.ak & this.a.bV;
                this.a.cb = this.a.i & this.a.cb;
                this.a.cb = this.a.aB ^ this.a.cb;
                this.a.cb |= this.a.ak;
                this.a.ay = this.a.i & this.a.ay;
                this.a.ay = this.a.bJ ^ this.a.ay;
                this.a.ay = this.a.ak | this.a.ay;
                this.a.bq = this.a.i & this.a.bq;
                this.a.bq = this.a.aN ^ this.a.bq;
                this.a.bq &= ~this.a.ak;
                this.a.cf = this.a.i & this.a.cf;
                this.a.cf = this.a.bj ^ this.a.cf;
                this.a.ay = this.a.cf ^ this.a.ay;
                // P, B, F and aG each absorb a different i-masked term, so each depends on i, a
                // and ak through the earlier y and G combinations.
                this.a.P = this.a.ay ^ this.a.P;
                this.a.ci = this.a.i & ~this.a.ci;
                this.a.ci = this.a.bM ^ this.a.ci;
                this.a.cb = this.a.ci ^ this.a.cb;
                this.a.B = this.a.cb ^ this.a.B;
                // After B is updated: cb = f ^ (f & ~B), which is f & B; bM = B | f; ay = f ^ B;
                // cf = f & ~B. With f = 1100 and B = 1010 these are 1000, 1110, 0110 and 0100.
                this.a.cb = this.a.f & ~this.a.B;
                this.a.cb = this.a.f ^ this.a.cb;
                this.a.bM = this.a.B | this.a.f;
                this.a.ay = this.a.f ^ this.a.B;
                this.a.cf = this.a.f & ~this.a.B;
                this.a.bV = this.a.ci ^ this.a.bV;
                this.a.F = this.a.bV ^ this.a.F;
                this.a.bg = this.a.i & this.a.bg;
                this.a.bg = this.a.bU ^ this.a.bg;
                this.a.bq = this.a.bg ^ this.a.bq;
                this.a.aG = this.a.bq ^ this.a.aG;
                this.a.bq = this.a.f | this.a.aG;
                this.a.bg = this.a.f & ~this.a.aG;
                this.a.am &= ~this.a.b;
                this.a.am = this.a.bP ^ this.a.am;
                this.a.ag = this.a.am ^ this.a.ag;
                // ag is updated. bV = I & ~ag, ci = ag | bV (which is ag | I), bj = I | ag, aN =
                // ag & ~I, and bJ = ag & ~aN (which is ag & I). With ag = 1100 and I = 1010: bV =
                // 0010, ci = 1110, aN = 0100 and bJ = 1000.
                this.a.am = this.a.Q & this.a.ag;
                this.a.bP = this.a.I ^ this.a.ag;
                this.a.bU = this.a.Q & this.a.bP;
                this.a.bV = this.a.I & ~this.a.ag;
                this.a.ci = this.a.ag | this.a.bV;
                this.a.bj = this.a.I | this.a.ag;
                this.a.aN = this.a.ag & ~this.a.I;
                this.a.bJ = this.a.ag & ~this.a.aN;
                this.a.aB = this.a.Y & ~this.a.aN;
                this.a.bm = this.a.b & ~this.a.z;
                this.a.bH = this.a.bm & ~this.a.H;
                this.a.bH = this.a.j | this.a.bH;
                this.a.bH = this.a.aH ^ this.a.bH;
                this.a.bD = this.a.bH ^ this.a.bD;
                // O is updated and then gates bK, aR and aP, which are folded into p, L and t. aL
                // is combined with b and then with bl into cc.
                this.a.O = this.a.bD ^ this.a.O;
                this.a.bK = this.a.O & ~this.a.bK;
                this.a.bK = this.a.bG ^ this.a.bK;
                // This is p's second update in the method. The x and F masks right after it use
                // the new p.
                this.a.p = this.a.bK ^ this.a.p;
                this.a.bK = this.a.p & ~this.a.x;
                this.a.bG = this.a.F | this.a.p;
                this.a.bD = this.a.p & this.a.x;
                this.a.aL = this.a.O & ~this.a.aL;
                this.a.aL = this.a.cc ^ this.a.aL;
                this.a.aL ^= this.a.b;
                this.a.cc = this.a.aL & this.a.bl;
                this.a.aR = this.a.O & ~this.a.aR;
                this.a.aR = this.a.bd ^ this.a.aR;
                // Second update of L. The f masks and the later v block read this value.
                this.a.L = this.a.aR ^ this.a.L;
                this.a.aR = this.a.L & ~this.a.f;
                this.a.bd = this.a.f | this.a.L;
                this.a.aP = this.a.O & this.a.aP;
                this.a.aP = this.a.cd ^ this.a.aP;
                this.a.t = this.a.aP ^ this.a.t;
                this.a.aP = this.a.t & ~this.a.B;
                this.a.cd = this.a.B | this.a.t;
                this.a.bm = this.a.H & this.a.bm;
                this.a.bm = this.a.bx ^ this.a.bm;
                this.a.bm = this.a.j | this.a.bm;
                this.a.bm = this.a.av ^ this.a.bm;
                this.a.bB = this.a.bm ^ this.a.bB;
                // A is updated. From here A is split against ag, I, Q, bF, c, aN and bP in many
                // combinations.
                this.a.A = this.a.bB ^ this.a.A;
                this.a.bB = this.a.A & ~this.a.bj;
                this.a.bB = this.a.Q & this.a.bB;
                this.a.av = this.a.A & ~this.a.ag;
                this.a.av = this.a.Q | this.a.av;
                this.a.bj ^= this.a.A;
                this.a.bB = this.a.bj ^ this.a.bB;
                this.a.bx = this.a.A & this.a.I;
                this.a.bx = this.a.ag ^ this.a.bx;
                this.a.bx = this.a.Q & this.a.bx;
                this.a.bH = this.a.A & ~this.a.aN;
                this.a.bH = this.a.bV ^ this.a.bH;
                this.a.aH = this.a.Q & this.a.bH;
                this.a.aH = this.a.bJ ^ this.a.aH;
                this.a.bW = this.a.A & this.a.ci;
                this.a.bW = this.a.I ^ this.a.bW;
                this.a.am = this.a.bW ^ this.a.am;
                this.a.am = this.a.Y & this.a.am;
                // bW = bF | A and ar = c | bW, then bW becomes A ^ (c | bF | A). The two ORs with
                // c put the same value into two fields.
                this.a.bW = this.a.bF | this.a.A;
                this.a.ar = this.a.c | this.a.bW;
                this.a.bW = this.a.c | this.a.bW;
                this.a.bW = this.a.A ^ this.a.bW;
                this.a.by = this.a.A & ~this.a.I;
                this.a.by = this.a.bP ^ this.a.by;
                this.a.bk = this.a.Q & this.a.by;
                this.a.by &= ~this.a.Q;
                this.a.au = this.a.A & ~this.a.bJ;
                this.a.au = this.a.ag ^ this.a.au;
                this.a.aQ = this.a.A & this.a.bF;
                this.a.bt = this.a.aQ & ~this.a.I;
                this.a.bt = this.a.bo ^ this.a.bt;
                this.a.bt &= ~this.a.bb;
                this.a.bv = this.a.aQ & ~this.a.c;
                this.a.bE = this.a.aQ ^ this.a.c;
                this.a.bE |= this.a.I;
                this.a.bE = this.a.aQ ^ this.a.bE;
                this.a.bE = this.a.bb | this.a.bE;
                this.a.aT = this.a.A & ~this.a.aN;
                this.a.aT = this.a.aN ^ this.a.aT;
                this.a.aT &= ~this.a.Q;
                this.a.aT = this.a.bH ^ this.a.aT;
                this.a.aB = this.a.aT ^ this.a.aB;
                this.a.aT = this.a.bF ^ this.a.A;
                this.a.ar = this.a.aT ^ this.a.ar;
                this.a.bH = this.a.I & this.a.ar;
                this.a.bH = this.a.bb | this.a.bH;
                this.a.ar = this.a.I & ~this.a.ar;
                this.a.aI = this.a.c | this.a.aT;
                this.a.W = this.a.aI | this.a.I;
                this.a.W = this.a.bW ^ this.a.W;
                this.a.bE = this.a.W ^ this.a.bE;
                this.a.bE = this.a.k & this.a.bE;
                this.a.aI &= ~this.a.I;
                this.a.W = this.a.A & ~this.a.bF;
                this.a.aS = this.a.W ^ this.a.aS;
                this.a.aS &= ~this.a.bb;
                this.a.bW = this.a.W ^ this.a.c;
                this.a.W = this.a.A & ~this.a.W;
                this.a.W = this.a.c | this.a.W;
                this.a.W = this.a.aQ ^ this.a.W;
                this.a.W = this.a.I & ~this.a.W;
                this.a.W = this.a.aT ^ this.a.W;
                this.a.n = this.a.A & this.a.aN;
                this.a.n = this.a.aN ^ this.a.n;
                this.a.n = this.a.Q & ~this.a.n;
                this.a.n = this.a.bj ^ this.a.n;
                this.a.am = this.a.n ^ this.a.am;
                this.a.n = this.a.A & ~this.a.I;
                this.a.n = this.a.ag ^ this.a.n;
                this.a.by = this.a.n ^ this.a.by;
                this.a.by = this.a.Y & ~this.a.by;
                this.a.bj = this.a.Q & ~this.a.n;
                this.a.bj = this.a.au ^ this.a.bj;
                this.a.bj = this.a.Y & this.a.bj;
                this.a.au = this.a.A & ~this.a.bP;
                this.a.au = this.a.bP ^ this.a.au;
                this.a.bU = this.a.au ^ this.a.bU;
                this.a.bU = this.a.Y & ~this.a.bU;
                this.a.bU = this.a.aH ^ this.a.bU;
                this.a.bU = this.a.e | this.a.bU;
                this.a.au = this.a.Q & ~this.a.au;
                this.a.aH = this.a.A & ~this.a.bV;
                this.a.aH = this.a.bP ^ this.a.aH;
                this.a.aH = this.a.Q | this.a.aH;
                this.a.aH = this.a.n ^ this.a.aH;
                this.a.bj = this.a.aH ^ this.a.bj;
                this.a.bU = this.a.bj ^ this.a.bU;
                // Second fold into h. The next line masks the F | p value with this h.
                this.a.h = this.a.bU ^ this.a.h;
                this.a.bG = this.a.h & this.a.bG;
                this.a.bU = this.a.A & ~this.a.I;
                this.a.bU = this.a.bJ ^ this.a.bU;
                this.a.bJ = this.a.Q & ~this.a.bU;
                this.a.bJ = this.a.bU ^ this.a.bJ;
                this.a.bU = this.a.A & this.a.ag;
                this.a.bU = this.a.bP ^ this.a.bU;
                this.a.bP = this.a.Q & this.a.bU;
                this.a.bP = this.a.I ^ this.a.bP;
                this.a.bP = this.a.Y & this.a.bP;
                this.a.bP = this.a.bx ^ this.a.bP;
                this.a.bP = this.a.e | this.a.bP;
                this.a.av = this.a.bU ^ this.a.av;
                this.a.by = this.a.av ^ this.a.by;
                this.a.bP = this.a.by ^ this.a.bP;
                // v is updated. Together with L and f, the following lines build bd, av, aH, bg,
                // bj, aR, bP and bq. bP = L & ~v, so L & ~bP reduces to L & v.
                this.a.v = this.a.bP ^ this.a.v;
                this.a.bP = this.a.L & ~this.a.v;
                this.a.by = this.a.L & ~this.a.bP;
                this.a.bd = this.a.bP ^ this.a.bd;
                this.a.bd &= ~this.a.aG;
                this.a.bd = this.a.v ^ this.a.bd;
                this.a.av = this.a.f | this.a.bP;
                this.a.av = this.a.L ^ this.a.av;
                this.a.av = this.a.aG | this.a.av;
                this.a.bU = this.a.f | this.a.bP;
                this.a.bx = this.a.bP & ~this.a.f;
                this.a.bj = this.a.v & ~this.a.L;
                this.a.aH = this.a.f | this.a.bj;
                this.a.n = this.a.f | this.a.bj;
                this.a.n = this.a.by ^ this.a.n;
                this.a.by = this.a.L | this.a.bj;
                this.a.aH = this.a.by ^ this.a.aH;
                this.a.aH = this.a.aG | this.a.aH;
                this.a.by &= ~this.a.f;
                this.a.by = this.a.v ^ this.a.by;
                this.a.aH = this.a.by ^ this.a.aH;
                this.a.bj &= ~this.a.f;
                this.a.bj = this.a.bP ^ this.a.bj;
                this.a.bg = this.a.bj ^ this.a.bg;
                this.a.bj = this.a.L | this.a.v;
                this.a.aR = this.a.bj ^ this.a.aR;
                this.a.bj = this.a.aG & ~this.a.aR;
                this.a.bj = this.a.v ^ this.a.bj;
                this.a.av = this.a.aR ^ this.a.av;
                this.a.aR = this.a.v ^ this.a.f;
                this.a.bP = this.a.aR | this.a.aG;
                this.a.bP = this.a.bx ^ this.a.bP;
                this.a.aR |= this.a.aG;
                this.a.aR = this.a.n ^ this.a.aR;
                this.a.n = this.a.v ^ this.a.L;
                this.a.bU = this.a.n ^ this.a.bU;
                this.a.bq = this.a.bU ^ this.a.bq;
                this.a.bU = this.a.A & this.a.ci;
                this.a.au = this.a.bU ^ this.a.au;
                this.a.au = this.a.Y & this.a.au;
                this.a.au = this.a.bB ^ this.a.au;
                this.a.au &= ~this.a.e;
                this.a.au = this.a.aB ^ this.a.au;
                // Second update of af. Then au and aB both take af & ~P; bB, bU and by all take af
                // & P; n = af & d; and bx = d & (P ^ af), with d at its updated value.
                this.a.af = this.a.au ^ this.a.af;
                this.a.au = this.a.af & ~this.a.P;
                this.a.aB = this.a.af & ~this.a.P;
                this.a.bB = this.a.af & this.a.P;
                this.a.bU = this.a.af & this.a.P;
                this.a.n = this.a.af & this.a.d;
                this.a.bx = this.a.P ^ this.a.af;
                this.a.bx = this.a.d & this.a.bx;
                this.a.by = this.a.af & this.a.P;
                this.a.ci = this.a.A & this.a.ci;
                this.a.ci = this.a.bV ^ this.a.ci;
                this.a.bk = this.a.ci ^ this.a.bk;
                this.a.bk = this.a.Y & ~this.a.bk;
                this.a.bk = this.a.bJ ^ this.a.bk;
                this.a.bk &= ~this.a.e;
                this.a.bk = this.a.am ^ this.a.bk;
                // V absorbs bk after bk is built from A, ci, Y, bJ, e and am. bk is then reused
                // for bF & ~A.
                this.a.V = this.a.bk ^ this.a.V;
                this.a.bk = this.a.bF & ~this.a.A;
                // am = bk | A reduces to bF | A: with bF = 1100 and A = 1010, bk = 0100 and am =
                // 1110.
                this.a.am = this.a.bk | this.a.A;
                this.a.bJ = this.a.am & ~this.a.c;
                this.a.bJ = this.a.bF ^ this.a.bJ;
                this.a.aI = this.a.bJ ^ this.a.aI;
                this.a.bH = this.a.aI ^ this.a.bH;
                this.a.bE = this.a.bH ^ this.a.bE;
                // z here is the value set near the top, since z is not reassigned afterwards. bH
                // and ci both take bl | bE, and aI and bV both take bE & ~bl.
                this.a.bE ^= this.a.z;
                this.a.bH = this.a.bl | this.a.bE;
                this.a.aI = this.a.bE & ~this.a.bl;
                this.a.ci = this.a.bl | this.a.bE;
                this.a.bV = this.a.bE & ~this.a.bl;
                this.a.ar = this.a.bJ ^ this.a.ar;
                this.a.am &= ~this.a.c;
                this.a.am &= ~this.a.I;
                this.a.am = this.a.bv ^ this.a.am;
                this.a.am = this.a.k & ~this.a.am;
                this.a.bL = this.a.bk ^ this.a.bL;
                this.a.bL |= this.a.I;
                this.a.bL = this.a.c ^ this.a.bL;
                this.a.bL = this.a.bb | this.a.bL;
                this.a.bv = this.a.c | this.a.bk;
                this.a.bv = this.a.bF ^ this.a.bv;
                this.a.aN = this.a.I & this.a.bv;
                this.a.aN = this.a.bW ^ this.a.aN;
                this.a.aN &= ~this.a.bb;
                this.a.aN = this.a.W ^ this.a.aN;
                this.a.bv &= ~this.a.I;
                this.a.bv = this.a.aT ^ this.a.bv;
                this.a.bL = this.a.bv ^ this.a.bL;
                this.a.bv = this.a.bk & ~this.a.c;
                this.a.bv = this.a.bk ^ this.a.bv;
                this.a.bv = this.a.I & this.a.bv;
                this.a.bv = this.a.bo ^ this.a.bv;
                this.a.bt = this.a.bv ^ this.a.bt;
                this.a.bt = this.a.k & ~this.a.bt;
                this.a.bt = this.a.aN ^ this.a.bt;
                // N is the last of the folded fields to be updated; before this point N was read
                // with its entry value. bt and bv both take N & ~F, bo and W both take N & F, and
                // aN takes F ^ N. This W overwrites the earlier scratch value.
                this.a.N = this.a.bt ^ this.a.N;
                this.a.bt = this.a.N & ~this.a.F;
                this.a.aN = this.a.F ^ this.a.N;
                this.a.bv = this.a.N & ~this.a.F;
                this.a.bo = this.a.N & this.a.F;
                this.a.W = this.a.N & this.a.F;
                // ap ends as aT ^ (c | bk), where aT is bF ^ A and bk is bF & ~A.
                this.a.ap = this.a.c | this.a.bk;
                this.a.ap = this.a.aT ^ this.a.ap;
    }
}
