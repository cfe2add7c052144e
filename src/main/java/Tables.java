/**
 * Animation data of the character in the header strip. KEYFRAMES rows are {segment or -1 for
 * all, duration in frames, value 0 hidden, 1 face shapes, 2 alternate shapes}; SEGMENTS are clip
 * rectangles {x, y, w, h} relative to the character origin.
 */
public interface Tables {
	// 0, 3 and 4 idle variants, 1 and 5 poses, 2 the idle after 5 s without a key
	int[] FRAME_COUNTS = {40, 16, 48, 40, 40, 16};

	int[][][] KEYFRAMES = {
		{{-1, 0, 1}, {2, 30, 2}, {3, 0, 2}, {2, 4, 1}, {3, 0, 1}},
		{{-1, 0, 1}, {0, 0, 2}, {1, 0, 2}, {11, 8, 2}, {12, 0, 2}},
		{{-1, 0, 1}, {2, 12, 0}, {3, 0, 0}, {2, 24, 1}, {3, 0, 1}},
		{{-1, 0, 1}, {6, 20, 2}, {6, 10, 1}},
		{{-1, 0, 1}, {7, 20, 2}, {8, 0, 2}, {7, 10, 1}, {8, 0, 1}},
		{{-1, 0, 2}, {4, 8, 1}, {5, 0, 1}},
	};

	int[][][] SEGMENTS = {
		{{0, 0, 7, 20}}, {{83, 0, 7, 20}},
		{{14, 4, 8, 5}}, {{68, 4, 8, 5}},
		{{7, 0, 76, 4}}, {{22, 4, 46, 5}},
		{{36, 9, 18, 4}}, {{28, 13, 34, 4}}, {{36, 17, 18, 3}},
		{{7, 4, 7, 16}, {14, 9, 14, 11}}, {{76, 4, 7, 16}, {62, 9, 14, 11}},
		{{28, 9, 8, 4}}, {{54, 9, 8, 4}},
	};
}
