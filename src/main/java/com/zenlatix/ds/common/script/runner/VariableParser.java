package com.zenlatix.ds.common.script.runner;

import java.io.StringWriter;

class VariableParser {
	
	private static final char SYMBOL= '%';
	
	/**
	 * Replaces each %{N} with args[N], where N is a zero-based decimal index: "run %{0}" with
	 * {"a"} gives "run a". A '%' followed by neither '{' nor another '%' is copied as is.
	 */
	static String resolve(String v, final String[] args) {
		if (v == null) return null;
		if (v.indexOf(SYMBOL) < 0) return v;		// short circuit 

		final StringWriter sw= new StringWriter();
		final char[] cs= v.toCharArray();

		int offset= 0;
		final int n= cs.length;
		
		for (int i= 0; i < n; i++) {
			
			if (cs[i] == SYMBOL) {
				
				int s= i;
				int k= 0;

				for (i= i + 1; i < n; i++) {
					
					if (cs[i] == SYMBOL) {
						
						k++;
						
						continue;
					}
					
					if (cs[i] != '{') break;

					if (offset < s) {
						sw.write(cs, offset, s - offset);
						offset= s;
					}
					
					// an odd number of extra '%' escapes the '{'
					if ((k % 2) == 1) {
						// An even run of '%' before '{' keeps half of them and a literal '{', so
						// "%%{0}" yields "%{0}".
						offset= i - k/2 - 1;
						break;
					}
					
					// In an odd run, half of the extra '%' are written before the value, so
					// "%%%{0}" with {"a"} yields "%a".
					if (k > 0) sw.write(cs, offset, k / 2);
					
					offset= i + 1; // cs[i] is '{'

					for (i= i + 1; i < n; i++) {
						
						if (cs[i] == '}') {
							
							if (offset == i) {
								// empty name: %{} is rejected
								sw.write(cs, offset - 2, 3);
								throw new IllegalArgumentException(new String(cs, offset - 2, (n - offset + 2)));
							}
							
							// Replace the index to value.
							final String name= new String(cs, offset, i - offset);
							try {
								sw.write(args[Integer.parseInt(name)]);
							} catch (Exception e) {
								// no argument for this index: nothing is written
							}
							offset= i + 1;
							
							break;
						} else if (cs[i] == '{') {
							// A '{' or '%' before the closing '}' aborts the whole resolve.
							throw new IllegalArgumentException(new String(cs, offset, (i - offset + 1)));
						} else if (cs[i] == SYMBOL) {
							throw new IllegalArgumentException(new String(cs, offset, (i - offset + 1)));
						}
					}
					// the placeholder is done: the next '%' starts a new one
					break;
				}
			}
		}

		// rest of the text after the last replacement
		if (offset < n) sw.write(cs, offset, n - offset);

		sw.flush();

		return sw.toString();
	}
}
