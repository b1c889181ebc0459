/*
 * Approximates sine and cosine in degrees by interpolating a quarter-wave table, and builds
 * unit-sphere helpers on them: lon/lat to vector and back, great-circle axes and bearings,
 * closeness of a point to an arc, and cheap planar distances in degrees. Vectors use z toward lat
 * 90.
 */
package com.elrinia.trombone;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

public class MathUtil {
    /**
     * count+1 samples at 0.09-degree steps cover 0..90 inclusive.
     */
    static final int count = 1000;
    static final float step = 90.0f / count;
    static final float toRadian = 0.01745329251994329576f;
    static final float invstep = 1.0f / step;

    /**
     * a must be in 0..90; e.g. 45.045 gives x=500.5, so the result is sins[500] plus half of
     * slope[500].
     */
    static float interp(float a) {
        float x = a * invstep;
        int ii = (int) x;
        return sins[ii] + (x - ii) * slope[ii];
    }

    static private float[] sins = new float[count + 1];
    static private float[] slope = new float[count + 1];

    static {
        // Each slope entry is the rise to the next sample; slope[count] is set to 0 so interp(90)
        // returns exactly sins[count].
        for (int i = 0; i <= count; i++) {
            float a = (float) Math.sin(step * i * toRadian);
            sins[i] = a;
            if (i > 0) {
                slope[i-1] = sins[i]-sins[i-1];
            }
        }
        slope[count] = 0;
    }

    /**
     * After wrapping into [0,360), each quadrant is folded onto the 0..90 table by symmetry; e.g.
     * 200 returns -interp(20).
     */
    static float sin(float x) {
        while (x < 0) x += 360.0f;
        while (x >= 360.0f) x -= 360.0f;
        if (x <= 90.0f) {
            return interp(x);
        } else if (x <= 180.0f) {
            return interp(180.0f - x);
        } else if (x <= 270.0f) {
            return -interp(x - 180.0f);
        } else {
            return -interp(360.0f - x);
        }
    }

    static float cos(float x) {
        while (x < 0) x += 360.0f;
        while (x >= 360.0f) x -= 360.0f;
        if (x <= 90.0f) {
            return interp(90.0f - x);
        } else if (x <= 180.0f) {
            return -interp(x - 90.0f);
        } else if (x <= 270.0f) {
            return -interp(270.0f - x);
        } else {
            return interp(x - 270.0f);
        }
    }

    static Vector3 getVector(float lon, float lat) {
        float r = cos(lat);
        return new Vector3(cos(lon) * r, sin(lon) * r, sin(lat));
    }

    static Vector3 getAxis(Vector3 A, Vector3 B) {
        Vector3 C = A.cpy().crs(B);
        return C.nor();
    }

    /**
     * atan2 makes unit length unnecessary; lon comes out in -180..180 and lat in -90..90.
     */
    static float[] getLonLat(Vector3 A) {
        float[] rv = new float[2];
        float r = (float) Math.sqrt(A.x * A.x + A.y * A.y);
        rv[0] = (float) Math.atan2(A.y, A.x) * 180.0f / (float) Math.PI;
        rv[1] = (float) Math.atan2(A.z, r) * 180.0f / (float) Math.PI;
        return rv;
    }

    /**
     * z cross A is the eastward tangent at A; turning it about A by -course degrees gives the
     * normal of the great circle through A on that course.
     */
    static Vector3 getGCAxis(Vector3 A, float course) {
        // great circle axis
        Vector3 z = new Vector3(0, 0, 1);
        Vector3 NP = z.cpy().crs(A).nor();
        if (NP.len() == 0) { // A is at a pole, use plain x axis
            NP = new Vector3(1, 0, 0);
        }
        NP = NP.cpy().rotate(A, -course);
        return NP;
    }

    /**
     * Poles return a fixed 180 or 0 because z cross A vanishes there. E.g. A=(1,0,0), B=(0,1,0):
     * NP=(0,1,0), GC=(0,0,1), dot 0, course 180, then GC.z>0 turns it into 0.
     */
    static float getBearing(Vector3 A, Vector3 B) {
        final double epsilon = 0.00001;
        float dot;
        Vector3 d=new Vector3(0,0,1);
        if (Math.abs(A.x)+Math.abs(A.y) < epsilon) return A.z>0? 180.0f : 0.0f;
        Vector3 NP = d.cpy().crs(A).nor();
        Vector3 GC = A.cpy().crs(B).nor();
        dot = NP.dot(GC);
        // Rounding can push the dot of two unit vectors past ±1, where acos returns NaN.
        if (dot > 1) dot = 1;
        if (dot < -1) dot = -1;
        float course = (float) (Math.acos(dot) * 180 / 3.14159265 + 90);
        if (GC.z > 0) course = 180 - course;
        if (course < 0) course = course + 360;
        return course;
    }

    // bearing in degrees from the scaled lon/lat differences
    static float getBearing(float lonA, float latA, float lonB, float latB) {
        // Wrapping takes the short way across the 180 meridian, and cos(latA) shrinks longitude to
        // ground length. E.g. (0,60) to (10,60): dlon 5, dlat 0, result 90.
        float dlon = lonB - lonA;
        if (dlon > 180) dlon -= 360;
        if (dlon < -180) dlon += 360;
        dlon *= cos(latA);
        float dlat = latB - latA;
        return (float) Math.atan2(dlon, dlat) * 180.0f / 3.141592f;
    }

    float distance(Vector3 A, Vector3 B) {
        return (float) Math.acos(A.dot(B));
    }

    /**
     * Rotates so nw and ne lie in the xy plane; a p before nw returns its angle to nw, a p past ne
     * its angle to ne, otherwise |p.z|, its offset from that plane.
     */
    static float getCloseness(Vector3 nw, Vector3 ne, Vector3 p) {
        // map all to nw=(cos(phi),sin(phi),0), ne=(-x,y,0),
        // given general direction (sin(theta)*cos(gamma),sin(theta)*sin(gamma),cos(theta))
        // anti-clock wise: gamma=90+-10=45..135, so p=psin(gamma): p>|x| 
        // clockwise: gamma=270+-10=225..315, so p=psin(gamma): p<-|x|
        // |gamma| around 0 (<45, >315): p<x
        Vector3 z = new Vector3(0, 0, 1);
        // transform rotates nw, ne and p in place, so the caller's vectors come back changed.
        Vector3 PNE = nw.cpy().crs(ne).nor();
        Quaternion qq = new Quaternion();
        qq.setFromCross(PNE, z);
        qq.transform(nw);
        qq.transform(ne);
        qq.transform(p);
        float gnw = (float) Math.atan2(nw.y, nw.x);
        float gne = (float) Math.atan2(ne.y, ne.x);
        float gp = (float) Math.atan2(p.y, p.x);
        float gpp = gp - gnw;
        if (gpp > 3.1416f) gpp -= 6.2832;
        if (gpp < -3.1416f) gpp += 6.2832;
        if (gpp < 0) return (float) Math.acos(nw.dot(p));
        gpp = gne - gp;
        if (gpp > 3.1416f) gpp -= 6.2832;
        if (gpp < -3.1416f) gpp += 6.2832;
        if (gpp < 0) return (float) Math.acos(ne.dot(p));
        return Math.abs(p.z);
    }

    /**
     * E.g. a=10, b=350: d=-340 wraps to 20, so the result is true.
     */
    static boolean  directionGT(float a,float b) {
        float d=a-b;
        while (d>180) d-=360;
        while (d<-180) d+=360;
        return d>0;
    }

    /**
     * lon2 is shifted by 360 so the span is at most 180; e.g. 170 to -170 at f=0.5 gives 180,
     * wrapped to -180.
     */
    static float[] distanceAlong(float lon1,float lat1,float lon2,float lat2,float f) {
        if (lon1-lon2<-180) lon2-=360;
        if (lon2-lon1<-180) lon2+=360;
        float lond=lon1+f*(lon2-lon1);
        if (lond<-180) lond+=360;
        if (lond>=180) lond-=360;
        float latd=lat1+f*(lat2-lat1);
        float r[]={lond,latd};
        return r;
    }

    static float distanceBetween(float lon1,float lat1,float lon2,float lat2,float scalex) {
        if (lon1-lon2<-180) lon2-=360;
        if (lon2-lon1<-180) lon2+=360;
        float dx=(lon2<lon1? lon1-lon2 : lon2-lon1)*scalex;
        float dy=lat2<lat1? lat1-lat2 : lat2-lat1;
        // Octagonal estimate of Euclidean length: larger side plus 0.4142 times the smaller, exact
        // on axes and diagonals; scalex scales longitude degrees.
        return (dx>dy)? dx+dy*0.4142f : dx*0.4142f+dy;
    }

    static float distanceFrom(float minlon,float minlat,float maxlon,float maxlat,float lon,float lat,float scalex) {
        if (minlon-lon<-180) lon-=360;
        if (lon-maxlon<-180) lon+=360;
        // Zero inside the box; outside, the gaps to the nearest edges combine as in
        // distanceBetween.
        float dx=0,dy=0;
        if (lon<minlon) {dx+=(minlon-lon)*scalex;}
        else if (lon>maxlon) {dx+=(lon-maxlon)*scalex;}
        if (lat<minlat) {dy+=(minlat-lat);}
        else if (lat>maxlat) {dy+=(lat-maxlat);}
        return (dx>dy)? dx+dy*0.4142f : dx*0.4142f+dy;
    }

    static float getLonDistanceMult(float lat) {
        return cos(lat);
    }

    static class Line {
        float x0, y0, z0;
        float dx, dy, dz;

        Line(float x0, float y0, float z0, float x1, float y1, float z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.dx = x1 - x0;
            this.dy = y1 - y0;
            this.dz = z1 - z0;
        }

        Point getPoint(float alpha) {
            return new Point(x0 + alpha * dx, y0 + alpha * dy, z0 + alpha * dz);
        }
    }

    static class Point {
        float x, y, z;

        Point(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        float[] floats() {
            return new float[]{x, y, z, 0.0f};
        }
    }

    /**
     * d is the normal (a,b,c) dotted with the point (x,y,z) the plane passes through.
     */
    static class Plane {
        float a, b, c, d;

        Plane(float a, float b, float c, float x, float y, float z) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = a * x + b * y + c * z;
        }

        Point intersect(Line l) {
            // Solves normal·(origin + alpha·direction) = d for alpha; a line parallel to the plane
            // makes the divisor zero.
            float alpha = (d - a * l.x0 - b * l.y0 - c * l.z0) / (a * l.dx + b * l.dy + c * l.dz);
            return l.getPoint(alpha);
        }
    }
}
