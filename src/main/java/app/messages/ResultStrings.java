/*
 * Turns a numeric result code into a user-facing message looked up in the context's resources. A
 * single static switch maps each listed code to one string resource. Codes outside the switch fall
 * through to one generic message, so any int yields a message whenever a context is given. Without
 * a context nothing is looked up and an empty string comes back.
 */
package app.messages;

import android.content.Context;
import android.content.res.Resources;

import com.ralnevio.documentreader.api.t2_2;

/**
 * Holds no state and needs no instance; the one static method can be called wherever a Context is
 * available.
 */
public class ResultStrings {
    /**
     * Each branch returns at once, so case order does not change the result; Java rejects
     * duplicate case labels, so each code maps to exactly one resource, though several codes may
     * share one.
     */
    public static String getStringForCode(Context context, int code) {
        // Checked before getResources, which would fail on a null context.
        if (context == null)
            return "";

        Resources r = context.getResources();
        switch (code) {
            // Codes are matched by exact value, so a code that differs by one from a listed value
            // gets the generic message, not its neighbour's text.
            case  -2147458430: return r.getString(t2_2.D0);
            case  -2147458429: return r.getString(t2_2.W0);
            case  -2147458112: return r.getString(t2_2.U0);
            case  -2147458111: return r.getString(t2_2.Z0);
            case  -2147456637: return r.getString(t2_2.V0);
            case  -2147456636: return r.getString(t2_2.X0);
            case  -2147456635: return r.getString(t2_2.a1);
            case  -2147456384: return r.getString(t2_2.I0);
            case  -2147456382: return r.getString(t2_2.F0);
            case  -2147456376: return r.getString(t2_2.S0);
            case  -2147456256: return r.getString(t2_2.E0);
            case  -2147352560: return r.getString(t2_2.G);
            case  -2146409536: return r.getString(t2_2.Y0);
            // This run of consecutive codes from -2097151984 to -2097151972 gives each value its
            // own resource; a switch matches no ranges, so a new code in the gap needs its own
            // case.
            case  -2097151984: return r.getString(t2_2.v0);
            case  -2097151983: return r.getString(t2_2.t0);
            case  -2097151982: return r.getString(t2_2.u0);
            case  -2097151981: return r.getString(t2_2.q0);
            case  -2097151980: return r.getString(t2_2.r0);
            case  -2097151979: return r.getString(t2_2.p0);
            case  -2097151978: return r.getString(t2_2.Y);
            case  -2097151977: return r.getString(t2_2.Z);
            case  -2097151976: return r.getString(t2_2.V);
            case  -2097151975: return r.getString(t2_2.X);
            case  -2097151974: return r.getString(t2_2.U);
            case  -2097151973: return r.getString(t2_2.W);
            case  -2097151972: return r.getString(t2_2.s0);
            case  -2097151952: return r.getString(t2_2.o0);
            case  -2097151951: return r.getString(t2_2.n0);
            case  -2097151936: return r.getString(t2_2.l0);
            case  -2097151935: return r.getString(t2_2.k0);
            case  -2097151934: return r.getString(t2_2.j0);
            case  -2097151920: return r.getString(t2_2.z0);
            case  -2097151919: return r.getString(t2_2.x0);
            case  -2097151918: return r.getString(t2_2.y0);
            case  -2097151904: return r.getString(t2_2.i0);
            // These eight codes step by 65536, from -2097086464 to -2096627712, with one resource
            // each.
            case  -2097086464: return r.getString(t2_2.f0);
            case  -2097020928: return r.getString(t2_2.e0);
            case  -2096955392: return r.getString(t2_2.g0);
            case  -2096889856: return r.getString(t2_2.d0);
            case  -2096824320: return r.getString(t2_2.h0);
            case  -2096758784: return r.getString(t2_2.c0);
            case  -2096693248: return r.getString(t2_2.b0);
            case  -2096627712: return r.getString(t2_2.a0);
            // These sixteen codes also step by 65536, from -2080374784 to -2079391744.
            case  -2080374784: return r.getString(t2_2.o);
            case  -2080309248: return r.getString(t2_2.v);
            case  -2080243712: return r.getString(t2_2.h);
            case  -2080178176: return r.getString(t2_2.g);
            case  -2080112640: return r.getString(t2_2.k);
            case  -2080047104: return r.getString(t2_2.l);
            case  -2079981568: return r.getString(t2_2.r);
            case  -2079916032: return r.getString(t2_2.i);
            case  -2079850496: return r.getString(t2_2.q);
            case  -2079784960: return r.getString(t2_2.j);
            case  -2079719424: return r.getString(t2_2.p);
            case  -2079653888: return r.getString(t2_2.m);
            case  -2079588352: return r.getString(t2_2.n);
            case  -2079522816: return r.getString(t2_2.u);
            case  -2079457280: return r.getString(t2_2.t);
            case  -2079391744: return r.getString(t2_2.s);
            // Here codes come in blocks 256 apart: -2046820352 and -2046820351, then -2046820096
            // to -2046820093, then -2046819840 onward.
            case  -2046820352: return r.getString(t2_2.x3);
            case  -2046820351: return r.getString(t2_2.B0);
            case  -2046820096: return r.getString(t2_2.Q0);
            case  -2046820095: return r.getString(t2_2.N0);
            case  -2046820094: return r.getString(t2_2.O0);
            case  -2046820093: return r.getString(t2_2.P0);
            case  -2046819840: return r.getString(t2_2.d1);
            case  -2046819839: return r.getString(t2_2.c1);
            case  -2046819838: return r.getString(t2_2.e1);
            case  -2046819837: return r.getString(t2_2.f1);
            case  -2046819836: return r.getString(t2_2.b1);
            case  -2046819584: return r.getString(t2_2.R0);
            case  -2046819583: return r.getString(t2_2.g1);
            case  -2046819582: return r.getString(t2_2.J0);
            case  -2046819581: return r.getString(t2_2.M0);
            case  -2046819580: return r.getString(t2_2.L0);
            case  -2046819579: return r.getString(t2_2.T0);
            case  -2046819578: return r.getString(t2_2.K0);
            case  -2046819577: return r.getString(t2_2.H0);
            case  -2046819576: return r.getString(t2_2.C0);
            case  -2046819575: return r.getString(t2_2.G0);
            // -2147418109 and -2147418105 have no case in this run and get the generic message.
            case  -2147418111: return r.getString(t2_2.w);
            case  -2147418110: return r.getString(t2_2.y);
            case  -2147418108: return r.getString(t2_2.f);
            case  -2147418107: return r.getString(t2_2.A);
            case  -2147418106: return r.getString(t2_2.z);
            case  -2147418104: return r.getString(t2_2.e);
            case  -2147418103: return r.getString(t2_2.A0);
            case  -2147418102: return r.getString(t2_2.d);
            case  -2147418101: return r.getString(t2_2.b);
            case  -2147418100: return r.getString(t2_2.C);
            // Seven consecutive codes from -2147352576 to -2147352570; the nearby -2147352560 has
            // its own case further up.
            case  -2147352576: return r.getString(t2_2.H);
            case  -2147352575: return r.getString(t2_2.J);
            case  -2147352574: return r.getString(t2_2.D);
            case  -2147352573: return r.getString(t2_2.F);
            case  -2147352572: return r.getString(t2_2.I);
            case  -2147352571: return r.getString(t2_2.E);
            case  -2147352570: return r.getString(t2_2.l5);
            case  -2097152000: return r.getString(t2_2.B);
            case  -2097151999: return r.getString(t2_2.m0);
            case  -2097151998: return r.getString(t2_2.w0);
            // -2097151968 and -2097151967 both resolve to resource T, so the two codes show the
            // same text.
            case  -2097151968: return r.getString(t2_2.T);
            case  -2097151967: return r.getString(t2_2.T);
            case  -2097151966: return r.getString(t2_2.Q);
            case  -2097151965: return r.getString(t2_2.P);
            case  -2097151964: return r.getString(t2_2.R);
            case  -2097151963: return r.getString(t2_2.O);
            case  -2097151962: return r.getString(t2_2.M);
            case  -2097151961: return r.getString(t2_2.L);
            case  -2097151960: return r.getString(t2_2.S);
            case  -2097151959: return r.getString(t2_2.K);
            case  -2097151958: return r.getString(t2_2.N);
            // 1 and 2 are the only positive codes handled; 0 and any other positive code get the
            // generic message.
            case  1: return r.getString(t2_2.x);
            case  2: return r.getString(t2_2.a);
        }
        // unknown codes get the generic message
        return r.getString(t2_2.c);
    }
}
