/*
 * Converts hue, saturation and value, each clamped to 0–1, to an opaque libGDX Color by the
 * six-sector HSV-to-RGB formula, rounding each channel to one of 256 steps.
 */
package com.dranerel.koloniigo.utils;

import com.badlogic.gdx.graphics.Color;

public class ColorUtils {

	public static Color fromHsv(float h, float s, float v){
		h=Math.max(0,Math.min(1, h));
		s=Math.max(0,Math.min(1, s));
		v=Math.max(0,Math.min(1, v));
		
		// Worked case: h=0.5, s=1, v=1 gives hd=3, sector 3 and f=0, so p=0 and q=1, and the
		// result is r=0, g=255, b=255.
		float hd=h*6;
		int hi=(int) Math.floor(hd);
		float f=hd-hi;
		
		float p=v*(1-s);
		float q=v*(1-s*f);
		float t=v*(1-(1-f)*s);
		
		int ri;
		int gi;
		int bi;
		// h=1 gives sector 6, which is sector 0 again: red.
		switch(hi % 6){
		case 0:
			ri = Math.round(255*v);
			gi = Math.round(255*t);
			bi = Math.round(255*p);
			break;
		case 1:
			ri = Math.round(255*q);
			gi = Math.round(255*v);
			bi = Math.round(255*p);
			break;
		case 2:
			ri = Math.round(255*p);
			gi = Math.round(255*v);
			bi = Math.round(255*t);
			break;
		case 3:
			ri = Math.round(255*p);
			gi = Math.round(255*q);
			bi = Math.round(255*v);
			break;
		case 4:
			ri = Math.round(255*t);
			gi = Math.round(255*p);
			bi = Math.round(255*v);
			break;
		case 5:
		default:
			ri = Math.round(255*v);
			gi = Math.round(255*p);
			bi = Math.round(255*q);
		}

		return new Color(ri/255f, gi/255f, bi/255f, 1);
	}

}
