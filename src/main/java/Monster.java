public final class Monster {
	public int targetX;
	public int targetY;
	public int tileX;
	public int tileY;
	public int pixelX; 
	public int pixelY; 
	public int offsetX;
	public int offsetY;
	public int speed = 4;
	public int direction;
	public int dirIndex;
	/**
	 * Shared by every monster; activePattern points at these arrays, so a write through it changes
	 * all monsters.
	 */
	public static  int wavePattern[] = {2,2,6,6,3,3,9,9};
	public static  int altPattern[] = {0,0,1,1,2,2,1,1};
	public int[] activePattern;
	public int mode;
	public int timer;
	public int frame;   // animation
	public int kind;    // 0 the player, 1-5 the enemies
	/**
	 * Static, so every monster uses the GameScreen passed to the most recently constructed
	 * Monster.
	 */
	public static GameScreen game; 
	public int[] turnTable = {0,0,0,0,0,0,0,0,1,2,4,8,1,2,4,8,1,2,4,8,1,2,8,4,1,4,2,8,1,4,2,8,4,1,8,2,4,1,8,2};
	public int[] pathTable = {
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,1,2,3,4,0,1,2,3,4,5,1,2,3,4,0,
		0,2,4,1,3,5,4,0,2,4,1,3,5,2,0,0,
		0,5,1,5,2,5,3,0,1,2,3,5,4,3,2,0,
		0,1,2,3,5,4,2,0,5,2,3,4,5,1,2,0};
	public int pathIndex = 0;

	// mode 0 chase, 1 scatter, 2 return2Home, 3 randomly frightened, 4 flashing, 5 idle in cage
	
	public Monster(GameScreen g){ 
		game = g; 
	}
	
	public final void setStep(int x, int y) {
		pixelX = x;
		pixelY = y;
		offsetX = pixelX;
		offsetY = pixelY;
	}
	
	public final void setMode(int m, int t) {
		mode = m;
		timer = t;
		frame = 0; // animation
		if(kind==0) {
			if(mode==4) {
				activePattern = wavePattern;
				direction = 0;
				offsetX >>= 1;
				offsetY >>= 1;
			}
			if(mode==0) activePattern = altPattern; 
		}
		if(kind>0 && mode==2) activePattern = altPattern; 
	}

	public final void reset() {
		if(kind==0) {
			direction = -1;
			targetX = 33*1024;
			targetY = 32*1024;
			setStep(0,0);
			setMode(0,0);
		} else if(kind>0){
			direction = 8;
			// Cage exit target moves one 1024 step per kind%4, e.g. kind 1: 29696+1024-2048 =
			// 28672.
			targetX = 29*4*256+(kind%4)*4*256-2048;
			targetY = 26*1024;
			speed = 0;
			setStep(0,0);
			// Cage wait grows with kind, e.g. kind 2 waits 60 updates before chasing.
			setMode(5,kind*30);
		}
	}

	public final void update() {
		if(offsetX!=0 || offsetY!=0 || mode==4) { // Frame update of moving sprite
			frame++;
			if(frame>7){
				frame =0;
			}
		}
		// Once the timer of mode 4 runs out, loseLife is called on every update until the mode
		// changes.
		if(mode!=0 && mode!=2) { // not chase and not returning
			timer--; 
			if(timer<0) {
				switch(mode) {
					case 1: setMode(3,75); break; // scatter -> randomly 
					case 3: setMode(0,0); break; // randomly 			
					case 4: game.loseLife(); break; // flashing 			
					case 5: setMode(0,0); break; // idle in cage -> chase  
				}
			}
			if(mode==4) return;
		}
		// Return ends at tile 31,28, the same tile the return-mode cases steer toward.
		if(mode==2) if(tileX==31 && tileY==28) setMode(0,0); // reach cage	
	}		
	
	public final void chooseDirection(int exits) {
		if(mode==2) {speed = 1;} else {speed = 3;}
		if(speed<=0) speed = 0;
		if(mode==5) { // idle in cage, bounce back and forth
			if(dirIndex==4 && (exits & 4)!=4) direction = 8; 
			if(dirIndex==8 && (exits & 8)!=8) direction = 4;
			return;
		}
		// Exits holds the open exits as bits; removing the reverse bit forbids turning back, e.g. east
		// (8) with exits 13 leaves 9.
		int allowed = exits - reverseDir[dirIndex];				

		// 99 marks that no direction has been chosen yet.
		direction = 99;
		// A single remaining bit means only one exit, which is taken as is.
		if(allowed!=1 && allowed!=2 && allowed!=4 && allowed!=8) { // not dead end
			// The offset moves turnTable values into another case range: 1-8 chase toward the
			// player, 11-18 move away from the player, 21-28 head to tile 31,28.
			int monsterMode=(mode==1?10:(mode==2?20:0)); // scatter,return2home
			int kind4 = kind%4; // each kind differs

			// Each kind%4 has a 16-entry pathTable row; values below 5 offset into turnTable, 5
			// uses the fixed order at turnTable[16..19].
			if(pathTable[kind4*16+pathIndex]<5) {
				for(int i=0; i<4; i++) {
					// E.g. kind%4 1, pathIndex 2: offset 2, so the tried order is
					// turnTable[10..13] = 4,8,1,2.
					switch(turnTable[kind4*8+i+pathTable[kind4*16+pathIndex]]+monsterMode) { 
						case 1 : if((allowed&1)==1 && game.player.targetY<targetY) direction = 1; break; // north
						case 2 : if((allowed&2)==2 && game.player.targetY>targetY) direction = 2; break; // south
						case 4 : if((allowed&4)==4 && game.player.targetX<targetX) direction = 4; break; // west 
						case 8 : if((allowed&8)==8 && game.player.targetX>targetX) direction = 8; break; // east 
						case 11: if((allowed&1)==1 && game.player.targetY>targetY) direction = 1; break; // north
						case 12: if((allowed&2)==2 && game.player.targetY<targetY) direction = 2; break; // south
						case 14: if((allowed&4)==4 && game.player.targetX>targetX) direction = 4; break; // west 
						case 18: if((allowed&8)==8 && game.player.targetX<targetX) direction = 8; break; // east 
						case 21: if((allowed&1)==1 && tileY>28) direction = 1; break; // north
						case 22: if((allowed&2)==2 && tileY<28) direction = 2; break; // south
						case 24: if((allowed&4)==4 && tileX>31) direction = 4; break; // west 
						case 28: if((allowed&8)==8 && tileX<31) direction = 8; break; // east 
					}	
					if(direction!=99) break; // found
				}
				if(direction==99) {
					// Fallback prefers a horizontal exit while the player is on a different row at
					// >>8 resolution.
					if((allowed&12)>0 && game.player.targetY>>8!=targetY>>8) { // horizontal
						if((allowed&4)>0) direction = 4; else direction = 8;
					} else if((allowed&1)>0) direction = 1; 
					else direction = 2;
				}
			} else {
				for(int i=0; i<4; i++) {
					int dir;
					if((dir=allowed&turnTable[16+i])>0) { // found
						direction = dir;
						break;
					}
				}
				// pathIndex wraps from 14 to 0, so the last entry of each row is never read.
				pathIndex++; if(pathIndex==15) pathIndex=0;
			}
		} else { // turn dead end
			direction = allowed;
		}
	}

	public int[] reverseDir = {0,2,1,0,8,0,0,0,4};	// 1north,2south,4west,8east

}
