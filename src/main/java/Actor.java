/**
 * Grid-based movable unit that steps between map cells, stacks on tiles and on other units, and
 * falls under gravity. Per-type values come from typeStats in five-byte records: height, climb
 * reach, speed, flags and frame base. tryMove checks the target through probeHeight, may push
 * riders or blockers, registers the unit in the destination cell and sets its speed. update then
 * runs follower scripts and, while a step is open, calls finishStep, which closes the step by
 * leaving the old cell and resetting offsets. computeBlockLimit refreshes bestLimit, the highest
 * support under the footprint, which probeHeight compares with zpos to tell resting from airborne.
 */
public final class Actor
{
	public int moveSpeed;
	/**
	 * Highest support height under the footprint, set by computeBlockLimit; -999 means none found,
	 * and probeHeight treats zpos == bestLimit as resting on it.
	 */
	public int bestLimit;
	public int xpos;
	public int ypos;
	public int zpos;
	public int id;
	public int type;
	public int frameStep;
	public int frame;
	public int animSet;
	/**
	 * Animation rows indexed by animSet, then by facing + frameStep; frameStep advances in fours,
	 * so each row holds four facings per step.
	 */
	public static byte[][] frameTable;
	public int flags;
	/**
	 * Script indices run for this unit on every update, and by finishStep when a type 0 unit lands
	 * at zpos 0.
	 */
	public IntList followers = new IntList(0);
	/**
	 * Decremented on each completed step; while it stays positive, finishStep repeats the move in
	 * the same direction, and a refused move zeroes it.
	 */
	public int pushTimer;
	public int direction;
	public int facing;
	public int watchIndex;
	/**
	 * 1 while a step is open (set by tryMove, cleared by finishStep); tryMove refuses new steps
	 * until it is cleared.
	 */
	public int hasMoved;
	/**
	 * Sub-cell offset measured against 24; while it is nonzero the unit also covers the cell at x
	 * + 1 (offsetY likewise covers y + 1).
	 */
	public int offsetX;
	public int speedX;
	public int offsetY;
	public int speedY;
	public int speedZ;
	/**
	 * Five bytes per type, read at type * 5 + n: height, climb reach, move speed, flags and frame
	 * base.
	 */
	public static byte[] typeStats;
	public static byte[][] paths;
	
	public Actor(int x, int y, int z, int i, int thisType)
	{
		xpos = x;
		ypos = y;
		zpos = z;
		type = thisType;
		// Flags come from a sign-extended byte, so a negative stat sets every bit from 0x80 up,
		// which tryMove and computeBlockLimit test with 0xFFFFFF80.
		int statBase = (type * 5);
		moveSpeed = typeStats[statBase + 2];
		flags = typeStats[statBase + 3];
		id = i;
		facing = 0;
		watchIndex = -1;
		// The starting frame is derived from facing 0 and frameStep 0.
		updateFrame();
		pushTimer = -1;
	}

	public final void turn(boolean right)
	{
		// Facing cycles through 0..3; right subtracts one modulo 4 (0 becomes 3), and left adds
		// one (3 becomes 0).
		if (right) 
		{
			facing = (facing + 3) & 3;
		} 
		else 
		{
			facing = (facing + 1) & 3;
		}
		updateFrame();
	}	

	/**
	 * Starts a one-cell step in direction 0 (+y), 1 (+x), 2 (-y), 3 (-x), 6 (up) or 7 (down),
	 * where 4 and 5 mean forward and backward relative to facing. Returns false when a step is
	 * already open or the target gives no footing.
	 */
	public final boolean tryMove(int direction)
	{
		if (direction == 4) 
		{
			direction = facing;
		} 
		else if (direction == 5) 
		{
			// Backward is the opposite facing; for example, facing 1 gives (1 + 2) & 3 = 3.
			direction = (facing+2) & 3;
		}
		
		// Units with flag 0x40 carry riders: another occupant whose zpos equals this unit's top is
		// pushed the same way first, before the open-step check below.
		if ((flags & 0x40) != 0) 
		{
			int ux = 1;
			int uy = 1;		
			// The scan covers the own cell, plus the +y neighbour for direction 2 or the +x
			// neighbour for direction 3, because dy and dx count down from uy - 1 and ux - 1.
			if (direction == 2) 
			{
				uy = 2;
			} 
			else if (direction == 3) 
			{
				ux = 2;
			}

			for (int dy = uy; --dy >= 0; ) 
			{
				for (int dx = ux; --dx >= 0; ) {
					int cell = LevelScene.findCell((xpos + dx) + ((ypos + dy) * LevelScene.mapWidth));
					if (cell >= 0) 
					{
						IntList occupants = LevelScene.cells[cell].occupants;
						for (int i = occupants.size; --i >= 0; ) 
						{
							if (occupants.items[i] == id) 
							{
								for (int j = occupants.size; --j >= 0; ) 
								{
									if (j != i) 
									{
										Actor actor = LevelScene.units[occupants.items[j]];
										if (actor.zpos == (zpos + typeStats[(type * 5) + 0])) 
										{		
											int oldMoveSpeed = actor.moveSpeed;
											int oldFlags = actor.flags;
											actor.moveSpeed = moveSpeed;
											// The rider takes this unit's speed and, unless it has
											// flag 0x2, drops bit 0x1 and every bit from 0x80 up
											// for the carried step; finishStep later reloads flags
											// from typeStats.
											if ((actor.flags & 0x2) == 0) 
											{
												actor.flags &= 0x7E;
											}
											
											// A refused carry restores the rider's speed and
											// flags; in either case only the first rider found in
											// each cell is handled.
											if (!actor.tryMove(direction)) 
											{												
												actor.moveSpeed = oldMoveSpeed;
												actor.flags = oldFlags;												
												break;
											} 
											else 
											{
												// finishStep decrements pushTimer 1 to 0 when the
												// rider finishes, so no extra step follows.
												actor.pushTimer = 1;
												break;
											}
										}
									}
								}
								
								break;
							}
						}
					}
				}
			}
		}
		
		// The rider pass above still runs when a step is already open.
		if (hasMoved == 1) 
		{
			return false;
		}
	
		// xc and yc select the target cell; directions 6 and 7 probe the own cell and set only
		// speedZ.
		int xc = 0;
		int yc = 0;
		speedY = 0;
		speedX = 0;
		switch (direction) 
		{
		case 0:
			yc = 1;
			speedY = moveSpeed;
			break;
		case 1:
			xc = 1;
			speedX = moveSpeed;
			break;
		case 2:
			yc = -1;
			speedY = -moveSpeed;
			break;
		case 3:
			xc = -1;
			speedX = -moveSpeed;
			break;
		
		case 6:			
			speedZ = moveSpeed;
			break;
		case 7:			
			speedZ = -moveSpeed;
			break;
		}
		
		int newz = probeHeight(xpos + xc, ypos + yc, direction);
			
		// Flag 0x20, or any bit from 0x80 up, lets the step start even when probeHeight reports
		// -999.
		if ((newz != -999 || (flags & 0x20) != 0) || (flags & 0xFFFFFF80) != 0) 
		{
			if (type == 0) 
			{
				// A type 0 unit whose speedZ is nonzero and at most 16 (falling included) cannot
				// step onto ground at or above its height.
				if (speedZ != 0 && speedZ <= 0x10 && newz >= zpos) 
				{
					speedY = 0;
					speedX = 0;
					return false;
				}
			}
			hasMoved = 1;
			this.direction = direction;
			// Type 0 units rise to a higher target at once; lower targets are left to gravity in
			// computeBlockLimit.
			if (type == 0 && newz >= zpos) 
			{
				zpos = newz;
			}
			// Positive moves register the unit in the next cell and keep xpos/ypos until
			// finishStep. Negative moves shift xpos/ypos now and set the offset to 24. In both
			// cases the footprint is the cell at xpos, ypos plus its +x or +y neighbour; for
			// example, moving -x from x 5 gives xpos 4, offsetX 24, covering cells 4 and 5.
			switch (direction) 
			{
			case 0:
				LevelScene.placeUnit(id, xpos + ((ypos + 1) * LevelScene.mapWidth));				
				break;
			case 1:
				LevelScene.placeUnit(id, (xpos + 1) + (ypos * LevelScene.mapWidth));
				break;
			case 2:
				offsetY = 24;
				ypos--;
				LevelScene.placeUnit(id, xpos + (ypos * LevelScene.mapWidth));
				break;
			case 3:
				offsetX = 24;
				xpos--;
				LevelScene.placeUnit(id, xpos + (ypos * LevelScene.mapWidth));
				break;				
			}
			return true;
		} 
		else 
		{
			speedY = 0;
			speedX = 0;
			return false;
		}
	}
	
	/**
	 * Removes this id from each footprint cell, including a neighbour only when the matching
	 * offset is nonzero; Cell.removeOccupant releases any cell this empties.
	 */
	public final void leaveTiles() 
	{
		int xy = xpos + (ypos * LevelScene.mapWidth);
		
		int cell = LevelScene.findCell(xy);
		if (cell >= 0) 
		{
			LevelScene.cells[cell].removeOccupant(id);
		}
	
		if (offsetX != 0) 
		{
			cell = LevelScene.findCell(xy + 1);
			if (cell >= 0) 
			{
				LevelScene.cells[cell].removeOccupant(id);
			}
		}
	
		if (offsetY != 0) 
		{
			cell = LevelScene.findCell(xy + LevelScene.mapWidth);
			if (cell >= 0) 
			{
				LevelScene.cells[cell].removeOccupant(id);
			}
		}
	}
	

	/**
	 * Recomputes bestLimit from tile shapes and from units beneath, then applies gravity to zpos
	 * and speedZ.
	 */
	private final void computeBlockLimit() 
	{		
		int statBase = (type * 5);
		
		bestLimit = -999;
		int ymax = 1;
		int xmax = 1;
		if (offsetY != 0) 
		{
			ymax = 2;
		}
	
		if (offsetX != 0) 
		{
			xmax = 2;
		}
		
		mainloop:
		
		for (int dy = ymax; --dy >= 0;) 
		{
			for (int dx = xmax; --dx >= 0;) 
			{
				int cell = LevelScene.findCell((xpos + dx) + ((ypos + dy) * LevelScene.mapWidth));
				if (cell >= 0) 
				{
					// Each tile lists shapes stacked upward from baseHeight; a shape is six bytes
					// of tileInfo: byte 3 its height, byte 4 its side kind, byte 5 its
					// orientation.
					int land = LevelScene.cells[cell].tileType & 0xff;
					int shapes = LevelScene.tileIndices[land].length;
					int base = LevelScene.baseHeight[land];
					
					for (int i = 0; i < shapes;) 
					{
						int tileinfoBase = (LevelScene.tileIndices[land][i] & 0xff) * 6;
						int height = LevelScene.tileInfo[(tileinfoBase + 3)] & 0xff;
						int side = LevelScene.tileInfo[(tileinfoBase + 4)];
		
						// Shapes starting below the unit's top count as support, while side -2
						// shapes only raise base. A shape at or above the top ends the scan,
						// unless this tick's speedZ would lift the head into it; then bestLimit
						// resets to -999 and mainloop stops.
						if (base < zpos + typeStats[statBase + 0] || side == -2) 
						{
							if (side == -2) 
							{
								base += height;
								i++;
								continue;
							}
						} 
						else 
						{
							if (base >= zpos + speedZ + typeStats[statBase + 0]) 
							{
								break;
							}
							bestLimit = -999;
							break mainloop;
						}
						int extent = LevelScene.tileInfo[(tileinfoBase + 5)];
						int edge = height;
						// Side 0 shapes are ramps, whose height grows with the offset into the
						// rising cell; for example, extent 0 with offsetY 12 and height 24 gives
						// 12 * 24 / 24 = 12.
						if (side == 0) {
							// With bit 0x08, the direction sits in the high nibble and is adjusted
							// against the travel direction before use.
							if ((extent & 0x08) != 0) 
							{
								extent >>= 4;
								if ((direction & 1) == (extent & 1)) 
								{ 
									if (direction != extent) 
									{
										extent ^= 0x01;
									}
								} 
								else if (((direction + 1) & 3) == extent) 
								{								
									extent ^= 0x01;
								}
							}
		
							// Edges are interpolated only when travel runs along the shape's axis;
							// otherwise the full height is used.
							if ((direction & 1) == (extent & 1)) 
							{
								switch (extent) 
								{
								case 0:
									if (dy != 0) {
										edge = (offsetY * height) / 24;
									}
									break;
								case 1:
									if (dx != 0) 
									{
										edge = (offsetX * height) / 24;
									}
									break;
								case 2:
									if (dy == 0) 
									{
										edge = ((24 - offsetY) * height) / 24;
									}
									break;
								case 3:
									if (dx == 0) 
									{
										edge = ((24 - offsetX) * height) / 24;
									}
									break;
								}
							}
						}
						else if (side != 1) 
						{
							// Sides above 1 are stairs of side steps, rising one step per 24 /
							// side offset units. For example, side 2 and height 24 give (12 / 12 +
							// 1) * 12 = 24 at offsetY 13, and (11 / 12 + 1) * 12 = 12 at offsetY
							// 12.
							if ((direction & 1) == (extent & 1)) {
								switch (extent)
								{
								case 0:
									if (dy != 0) 
									{
										edge = ((offsetY - 1) / (24 / side) + 1) * (height / side);
									}
									break;
								case 1:
									if (dx != 0) 
									{
										edge = ((offsetX - 1) / (24 / side) + 1) * (height / side);
									}
									break;
								case 2:
									if (dy == 0) 
									{
										edge = ((24 - offsetY - 1) / (24 / side) + 1) * (height / side);
									}
									break;
								case 3:
									if (dx == 0) {
										edge = ((24 - offsetX - 1) / (24 / side) + 1) * (height / side);
									}
									break;
								}
							}
						}
							
						edge += base;
						if (edge > bestLimit) 
						{
							bestLimit = edge;
						}
						base += height;
						i++;
					}
					
					// Unless flag 0x08 or 0x20 is set, units below also give support: an occupant
					// starting at or below this top, which this unit is above, offers its own top.
					// A cell's scan stops at the first occupant starting above this top.
					if ((flags & 0x28) == 0) 
					{
						int count = LevelScene.cells[cell].occupants.size;
						for (int i = 0; i < count; i++) 
						{
							int id = LevelScene.cells[cell].occupants.items[i];
							if (id != this.id) 
							{
								Actor actor = LevelScene.units[id];
								if ((actor.flags & 8) == 0) 
								{
									if (actor.zpos <= (zpos + typeStats[statBase + 0])) 
									{
										int top = actor.zpos + typeStats[(actor.type * 5) + 0];
										if (zpos > actor.zpos) 
										{
											if (top > bestLimit) 
											{
												bestLimit = top;
											}
										}
									} 
									else 
									{
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Bits from 0x80 up use plain gravity toward z 0: speedZ drops by 8 per call and zpos is
		// clamped at 0.
		if ((flags & 0xFFFFFF80) != 0) 
		{
			if (zpos >= 0) 
			{
				speedZ -= 8;
				zpos += speedZ;
			}
			if (zpos <= 0) 
			{
				zpos = 0;
				speedZ = 0;
			}
		} 
		else if ((flags & 0x20) == 0) 		
		{
			// Without flag 0x20 and with no support (or after a head hit), speedZ still drops by
			// 8, but zpos is held and bestLimit becomes zpos.
			if (bestLimit == -999) 
			{
				speedZ -= 8;
				bestLimit = zpos;
			} 
			else 
			{
				// Falling past the support snaps onto it; for example, zpos 30, bestLimit 24,
				// speedZ 0 gives speedZ -8 and zpos 22, then zpos 24 and speedZ 0.
				if (bestLimit <= zpos) 
				{
					speedZ -= 8;
					zpos += speedZ;
				}
				if (bestLimit >= zpos) 
				{
					zpos = bestLimit;
					if (speedZ < 0) 
					{
						speedZ = 0;
					}
				}
			}
		}
	}
	/**
	 * Returns the height this unit would stand at on entering cell x, y in the given direction, or
	 * -999 when the cell is off the map or blocked; occupants may be pushed as a side effect.
	 */
	public final int probeHeight(int x, int y, int direction) 
	{	
		if (x < 0 || y < 0 || x >= LevelScene.mapWidth || y >= LevelScene.mapHeight) 
		{
			return -999;
		}
	
		int statBase = (type * 5);
		int id = x + (y * LevelScene.mapWidth);
		int land = LevelScene.cellGrid[id];
		int descent = -999;
		// cellGrid -2 marks a cell held in LevelScene.cells, whose tileType and occupants replace
		// the grid value.
		if (land == -2) 
		{
			int cellId = LevelScene.findCell(id);
			if (cellId >= 0) 
			{
				Cell cell = LevelScene.cells[cellId];
				land = cell.tileType;
				if ((flags & 8) == 0) 
				{
					int m = cell.occupants.size;
					while (--m >= 0) 
					{
						int affectorId = cell.occupants.items[m];
		
						if (affectorId == this.id) 
						{
							continue;
						}
		
						Actor affector = LevelScene.units[affectorId];
		
						int distance = zpos - affector.zpos;
						// Occupants are ignored if they start at or above this top, if their top
						// is at or below zpos, or if they have flag 8.
						if (distance <= -typeStats[statBase + 0] || distance >= typeStats[(affector.type * 5) + 0] || (affector.flags & 8) != 0) 
						{
							continue;
						}
		
						// A unit with 0x20 pushes units without it, and units with flag 4 are
						// pushed only while this one rests on bestLimit; the pushed unit takes
						// this unit's moveSpeed.
						if ((((flags & 0x20) != 0) && ((affector.flags & 0x20) == 0)) || (((affector.flags & 4) != 0) && (zpos == bestLimit))) 
						{
							int oldMoveSpeed = affector.moveSpeed;
							affector.moveSpeed = moveSpeed;
							if (affector.tryMove(direction)) 
							{
								continue;
							}
		
							// A blocked type 0 unit never blocks. On the same axis it is either
							// finished and moved again or given this direction and speed; on a
							// crossing axis its direction and speeds are reversed.
							if (affector.type == 0) 
							{
								if (direction <= 3) 
								{
									if (((affector.direction & 1) == (direction & 1))) 
									{
										if (((speedX != 0) && (offsetX == 0)) || ((speedY < 0) && (offsetY == 0))) 
										{
											affector.finishStep();
											affector.tryMove(direction);
										} else 
										{
											affector.direction = direction;
											affector.speedX = speedX;
											affector.speedY = speedY;
										}
									} else {
										affector.direction = (affector.direction + 2) % 4;
										affector.speedX = -affector.speedX;
										affector.speedY = -affector.speedY;
									}
								}
								continue;
							}
		
							affector.moveSpeed = oldMoveSpeed;
							// Otherwise the occupant can be climbed when this unit's climb reach
							// meets its top, and that top becomes the standing height.
							if ((zpos + typeStats[statBase + 1]) >= (affector.zpos + typeStats[(affector.type * 5) + 0])) 
							{
								descent = affector.zpos + typeStats[(affector.type * 5) + 0];
								continue;
							}
		
							return -999;
						}
		
						if ((zpos + typeStats[statBase + 1]) >= (affector.zpos + typeStats[(affector.type * 5) + 0])) 
						{
							descent = affector.zpos + typeStats[(affector.type * 5) + 0];
						} 
						else 
						{
							return -999;
						}
					}
				}
			}	
		}	
		
		int land2 = land & 0xff;	
		// With no unit to stand on, the tile shapes below this top decide, and ramps and stairs
		// depend on whether the unit enters along their facing.
		if (descent == -999){
			if (land2 >= 0) 
			{
				int shapes = LevelScene.tileIndices[land2].length;
				int base = LevelScene.baseHeight[land2];
				for (int i = 0; i < shapes; i++) 
				{
					int tileinfoBase = (LevelScene.tileIndices[land2][i] & 0xff) * 6;
					int height = LevelScene.tileInfo[tileinfoBase + 3] & 0xff; //byte
					int side = LevelScene.tileInfo[tileinfoBase + 4]; //byte
			
					if (base >= zpos + typeStats[statBase + 0]) 
					{
						break;
					}
					
					if (side != -2) 
					{
						int facing = LevelScene.tileInfo[tileinfoBase + 5]; //byte				
						// Stairs entered from another side while below their top count at full
						// height; entered from the facing side, only the first step, base + height
						// / side, counts.
						if (side > 0) 
						{
							if (side > 1) 
							{
								if (direction != facing && zpos < base + height) 
								{
									descent = base + height;
								} 
								else 
								{
									descent = base + height / side;
								}
							} 
							else 
							{
								descent = base + height;
							}
						} 
						else 
						{
							// Ramps with bit 0x08 give base when travel matches the high-nibble
							// direction or the one before it, or when the unit is already above
							// them; otherwise descent keeps its value.
							if ((facing & 0x08) != 0) 
							{
								int dir_a = facing >> 4;
								if ((direction == dir_a) || (((direction + 1) & 3) == dir_a) || (zpos >= base + height)) 
								{
									descent = base;
								}
							} 
							else 
							{
								if (direction != facing && zpos < base + height) 
								{
									descent = base + height;
								}
								else
								{
									descent = base;
								}
							}
						}
						// Each solid shape must be within climb reach, and a unit not resting on
						// bestLimit may not enter higher ground. The last solid shape decides the
						// result, and -999 remains when there is none.
						if ((zpos + typeStats[statBase + 1]) < descent) 
						{
							return -999;
						}
						if (zpos != bestLimit && zpos < descent) 
						{
							return -999;
						}
					}
					base += height;
				}
			}
		}
		return descent;
	}
	
	/**
	 * Recomputes the offset (or zpos for vertical steps) from the current speed and, on a multiple
	 * of 24, closes the step: the unit leaves the cell it came from, speeds and offsets reset, and
	 * per-type speed and flags return.
	 */
	public final void finishStep() 
	{
		int statBase = (type * 5);
		
		if (speedX != 0) 
		{
			if (speedX > 0) 
			{
				// For example, speedX 4 and offsetX 8 give (32 + 12) / 24 = 1, then (1 + 1) * 24 /
				// 4 = 12.
				offsetX = ((((offsetX * speedX) + 12) / 24 + 1) * 24) / speedX;
			} 
			else
			{
				offsetX = ((((offsetX * speedX) - 12) / 24 + 1) * 24) / speedX;
			}
		}
		else if (speedY != 0) 
		{
			if (speedY > 0) 
			{
				offsetY = ((((offsetY * speedY) + 12) / 24 + 1) * 24) / speedY;
			} 
			else 
			{
				offsetY = ((((offsetY * speedY) - 12) / 24 + 1) * 24) / speedY;
			}
		}
		else if (speedZ != 0) 
		{
			if ((zpos * speedZ) > 0) 
			{
				zpos = ((((zpos * speedZ) + 12) / 24 + 1) * 24) / speedZ;
			} 
			else 
			{
				zpos = ((((zpos * speedZ) - 12) / 24 + 1) * 24) / speedZ;
			}
		}
		// Vertical steps finish when zpos is a multiple of 24, all others when both offsets are.
		if ((direction != 6 && direction != 7) ? ((offsetX % 0x18) == 0 && (offsetY % 0x18) == 0) : (zpos % 0x18) == 0) 
		{
			// Directions 0 and 1 leave the old cell and advance xpos/ypos here; 2 and 3 already
			// moved in tryMove, so they leave the +1 neighbour.
			switch (direction) 
			{			
			case 0:
				int cell = LevelScene.findCell(xpos + (ypos * LevelScene.mapWidth));
				if (cell >= 0) 
				{
					LevelScene.cells[cell].removeOccupant(id);
				}
				ypos++;
				break;
			case 1:
				cell = LevelScene.findCell(xpos + (ypos * LevelScene.mapWidth));
				if (cell >= 0) 
				{
					LevelScene.cells[cell].removeOccupant(id);
				}
				xpos++;
				break;
			case 2:
				cell = LevelScene.findCell(xpos + ((ypos + 1) * LevelScene.mapWidth));
				if (cell >= 0) 
				{
					LevelScene.cells[cell].removeOccupant(id);
				}
				break;
			case 3:
				cell = LevelScene.findCell((xpos + 1) + (ypos * LevelScene.mapWidth));
				if (cell >= 0) 
				{
					LevelScene.cells[cell].removeOccupant(id);
				}
				break;
			}
			offsetY = 0;
			offsetX = 0;
			hasMoved = 0;
			if (direction == 6 || direction == 7) 
			{
				speedZ = 0;
			} 
			else 
			{
				speedY = 0;
				speedX = 0;
			}
			// Type 0 units off the ground recompute support at once, and landing exactly at zpos 0
			// runs the follower scripts.
			if ((type == 0) && ((zpos + speedZ) > 0)) 
			{
				computeBlockLimit();
				if (zpos == 0) {
					int count = followers.size;
					while (--count >= 0) 
					{
						LevelScene.runScript(id, LevelScene.scripts[followers.items[count]]);
					}
				}
			}
			moveSpeed = typeStats[statBase + 2];
			if ((flags & 1) != 0) 
			{
				frameStep += 4;
				if (frameStep >= frameTable[animSet].length) 
				{
					this.frameStep = 0;
				}
				this.updateFrame();
			}
			// Flags changed during a push are restored here unless the unit has flag 0x2.
			if ((flags & 2) == 0) 
			{
				flags = typeStats[statBase + 3];	
			}
			// A positive pushTimer continues the push with another step; a refused step zeroes it.
			pushTimer--;
			if ((pushTimer > 0) && !tryMove(direction)) 
			{
				pushTimer = 0;
			}
		} 
		else if ((flags & 1) != 0) 
		{
			// Mid-step, flag 0x1 animates on each call, wrapping frameStep at the row length.
			frameStep += 4;
			if (frameStep >= frameTable[this.animSet].length) 
			{
				frameStep = 0;
			}
			this.updateFrame();
		}
	}

	/**
	 * Reads facing + frameStep in the animSet row; a negative entry gives frame -1, otherwise the
	 * type's unsigned frame base is added (base 200 and entry 3 give 203).
	 */
	public final void updateFrame()
	{
		byte f = frameTable[this.animSet][facing + frameStep];
		if (f >= 0) 
		{
			frame = (typeStats[(type * 5) + 4] & 0xff) + f;
		} 
		else 
		{
			frame = -1;
		}
	}
	
	/**
	 * Appends watchIndex to followers when it is set and that script's readPos is still 0.
	 */
	public final void addLinkedUnit() {
		if (watchIndex >= 0) 
		{
			if (LevelScene.scripts[watchIndex].readPos == 0) 
			{
				followers.insertAt(watchIndex, followers.size);
			}
		}	
	}

	/**
	 * Looks in the cell ahead of facing for a vertically overlapping occupant. Mode 1 matches
	 * param against the occupant's type, mode 2 against its id; -1 means no match, another mode,
	 * off-map, or a cell not in LevelScene.cells.
	 */
	public final int findUnitInDirection(int mode, int param) 
	{	
		int statBase = (type * 5);
		int x = xpos;
		int y = ypos;
		switch(facing)
		{
		case 0:
			y++;
			break;
		case 1:
			x++;
			break;
		case 2:
			y--;
			break;
		case 3:
			x--;
			break;
		}
		
		if (x < 0 || y < 0 || x >= LevelScene.mapWidth || y >= LevelScene.mapHeight) 
		{
			return -1;
		}
		
		int id = x + (y * LevelScene.mapWidth);
		
		int land = LevelScene.cellGrid[id];
					
		if (mode != 1 && mode != 2) 
		{
			return -1;
		}
		
		if (land != -2) 
		{
			return -1;
		}
		
		int cell = LevelScene.findCell(id);
		Cell me = LevelScene.cells[cell];
		
		int m = me.occupants.size;
		while (--m >= 0) 
		{
			int unitId = me.occupants.items[m];
			Actor unit = LevelScene.units[unitId];
			
			// Overlap means the other's base lies in [zpos, top), or its top lies strictly between
			// zpos and top.
			if ( (zpos <= unit.zpos && (zpos + typeStats[statBase + 0]) > unit.zpos) || ((zpos < (unit.zpos + typeStats[(unit.type * 5) + 0])) && ((zpos + typeStats[statBase + 0]) > (unit.zpos + typeStats[(unit.type * 5) + 0]))) ) 
			{
				if (mode != 1) 
				{
					if (unitId == param) 
					{
						return unitId;
					}
				} 
				else 
				{
					if (unit.type == param) 
					{
						return unitId;
					}
				}
			}
		}
		
		return -1;
	}

	/**
	 * Searches the cell being entered: the own cell, or the +x/+y neighbour while moving that way.
	 * Returns -1 when nothing matches or the cell is not in LevelScene.cells.
	 */
	public final int findBlockingUnit(int mode, int level) 
	{	
		int statBase = (type * 5);
		
		int id = xpos + (ypos * LevelScene.mapWidth);
		if (speedX > 0) 
		{
			id++;
		} 
		else if (speedY > 0) 
		{
			id += LevelScene.mapWidth;
		}
		
		int land = LevelScene.cellGrid[id];
		
		if (land != -2) 
		{
			return -1;
		}
		
		int cell = LevelScene.findCell(id);
		Cell me = LevelScene.cells[cell];
		
		int m;
		
		switch(mode)
		{
		// Mode 0 returns 0 when, outside a vertical move and not at offset 24, the unit stands
		// exactly on top of a shape whose index equals level.
		case 0:
			if (speedZ == 0 && offsetX != 24 && offsetY != 24) 
			{
				int land2 = me.tileType;
				if (land2 >= 0) 
				{
					int idx = land2 & 0xff;
					int shapes = LevelScene.tileIndices[idx].length;
					int base = LevelScene.baseHeight[idx];
					
					for (int i = 0; i < shapes && base < zpos + typeStats[statBase + 0]; i++) 
					{
						int cellIdx = LevelScene.tileIndices[idx][i] & 0xff;
						int lvl = LevelScene.tileInfo[(cellIdx * 6) + 3] & 0xff; //byte
						
						if (cellIdx == level && ((base + LevelScene.tileInfo[(cellIdx * 6) + 3]) == zpos)) 
						{
							return 0;
						}
						base += lvl;
					}
				}
			}
			else
			{
				return -1;
			}
			return -1;
		case 2: //fall through
		case 1:
			// Modes 1 and 2 need another occupant whose type or id equals level, placed as the
			// offset test below requires, within an inclusive vertical overlap.
			if (me.occupants.size <= 1) 
			{
				return -1;
			}
			
			m = me.occupants.size;
			while (--m >= 0) 
			{
				int unitId = me.occupants.items[m];
				
				if (this.id == unitId) 
				{
					continue;
				}
				
				Actor unit = LevelScene.units[unitId];
				
				if (mode == 1) 
				{
					if (unit.type != level) 
					{
						continue;
					}
				} 
				else 
				{
					if (unitId != level) 
					{
						continue;
					}
				}
				if (((xpos == unit.xpos) || ((xpos < unit.xpos) ? (offsetX > unit.offsetX) : (offsetX < unit.offsetX))) && ((ypos == unit.ypos) || ((ypos < unit.ypos) ? (offsetY > unit.offsetY) : (offsetY < unit.offsetY)))) 
				{
					int dz = zpos - unit.zpos;
					if (dz < -typeStats[statBase + 0] || dz > typeStats[(unit.type * 5) + 0]) { continue; }
					return unitId;
				}
			}
			break;
		}
		
		return -1;		
	}

	/**
	 * Runs once per tick: refreshes support and gravity, runs follower scripts, then either
	 * animates while idle (flag 0x2) or continues the open step.
	 */
	public final void update() {
		computeBlockLimit();
		
		int count = followers.size;
		while (--count >= 0) 
		{
			LevelScene.runScript(id, LevelScene.scripts[followers.items[count]]);
		}
		switch(hasMoved)
		{
			case 0:
				if ((flags & 2) != 0) 
				{
					frameStep += 4;
					if (frameStep >= frameTable[animSet].length) 
					{
						frameStep = 0;
					}
					this.updateFrame();
				}
				break;
			case 1:	
				finishStep();
				break;
		}
	}

}
