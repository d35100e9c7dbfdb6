/*
 * Runs the whole game on one full-screen MIDP canvas as a state machine keyed by the byte field
 * state: intro loading, menus, message and score screens, name entry, loading, pause statistics,
 * play, game over and an ending scene. run performs one tick: it requests a repaint, updates the
 * world for the current state and sleeps. paint draws the matching screen and, while ready, queues
 * run again through Game.display.callSerially, so drawing and ticking alternate. keyPressed turns
 * keys into player.moveDir codes, menu actions or text paging and switches state. paint sets
 * loadDone, so run's loading steps wait until their screen has been drawn once.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{

   /**
    * Derives the view rectangle and camera offsets from the canvas size, marks the canvas ready
    * and enters the intro at stage 0. The direct run() call performs the first tick: it requests a
    * repaint and loads the intro images. The paint that follows then keeps the run/paint cycle
    * going.
    */
   public GameCanvas(){
   	super();
        viewPadTop = 0;
   	screenWidth = canvasWidth = getWidth();
   	canvasHeight = getHeight();
   	// viewHeight leaves out the viewPadTop rows at the top; with the pad at 0 the view spans the
   	// whole canvas height.
   	viewHeight = canvasHeight - viewPadTop;
   	viewX = 0;
   	viewY = viewPadTop;
   	viewRight = viewX + screenWidth;
   	viewBottom = viewY + viewHeight;
   	// cameraOffsetLeftX is 5/8 of the width, cameraOffsetX 1/4. A width of 128 gives 80 and 32 px:
   	// the player's distance from the left edge when dir is -1 and otherwise.
   	cameraOffsetLeftX = (screenWidth >> 1) + (screenWidth >> 3);
   	cameraOffsetX = screenWidth >> 2;
   	// Half the view height keeps the camera target vertically centred, e.g. a view height of 128
   	// gives 64 px.
   	cameraOffsetY = viewHeight >> 1;
   	// Both paint and run do nothing until ready is set, so every field above must be filled in
   	// before this point.
   	ready = true;
   	state = stateIntro;
   	introStage = 0;
   	run();
   }

   /**
    * Starts a fresh game at level 1: loads the level, resets the player, puts the view at the
    * respawn point and then tries to save progress. run calls it in the load state, and also in
    * the continue state when there is no saved progress or loading it fails.
    */
   public void startLevel() {
   	currentLevel = 1;
   	levelComplete = false;
   	Game.loadLevel(this, currentLevel);
   	player.reset();
   	newGameFlag = 0;
   	viewX = player.respawnX;
    	viewY = player.respawnY;
    	prevViewX = viewX;
    	prevViewY = viewY;
    	// One call moves the view at most 12 px per axis from the respawn point toward the player,
    	// or snaps to the target if it is closer. The ticks in run cover the rest of the distance.
    	scrollCamera(player.posX, player.posY, (byte) 12);
    	/* try saving progress */
    	try {
    		// Any exception from saving is swallowed, so a failed save never stops the level from
    		// starting.
    		Game.saveProgress(player, currentLevel);
    	} catch (Exception e) {
    		//no action
    	}
   }

   /**
    * Moves on after the pause screen: may grant a life, picks and loads the next level, saves, and
    * restarts the view at the player's respawn point. run calls it in the pause state once paint
    * has set loadDone while dialogDone is false. Setting dialogDone to true at the end keeps it
    * from running twice for the same pause.
    */
   private void advanceLevel() {
    	System.gc();
    	// Five or more on tickCounter is traded for one life and the counter starts again, e.g.
    	// tickCounter 6 gives lives + 1 and tickCounter 0.
    	if (player.tickCounter >= 5) {
    		player.lives++;
    		player.tickCounter = 0;
    	}
    	// Levels 4 and 8 are reached only from 3 and 7 while continueCount is above 0. Otherwise
    	// level 3 jumps to 5 and level 7 to 9. Example: finishing level 3 with continueCount 0
    	// makes currentLevel 5.
    	switch (currentLevel) {
    		case 3:
    			if (player.continueCount > 0) {
    				currentLevel++;
    			} else {
    				currentLevel = 5;
    			}
    			break;
    		case 7:
    			if (player.continueCount > 0) {
    				currentLevel++;
    			} else {
    				currentLevel = 9;
    			}
    			break;
    		default:
    			currentLevel++;
    			break;
    	}
    	// When the next level cannot be loaded, lives drop to 0 and level 1 is loaded. Once play
    	// resumes, run's lives check then sends the game to the game-over state.
    	if (!Game.loadLevel(this, currentLevel)) {
    		player.lives = 0;
    		newGameFlag = 1;
    		currentLevel = 1;
    		Game.loadLevel(this, currentLevel);
    	}
    	// Entering level 4 or 8 starts a 40-tick countdown during which paint blinks string 19
    	// over the play field.
    	if ((currentLevel == 4) || (currentLevel == 8)) {
    		flashTimer = 40;
    	}
        /* try saving progress */
        try {
        	Game.saveProgress(player, currentLevel);
        } catch (Exception e) {
        	//no action
        }
        // Entering level 1, 5 or 9 clears continueCount after the save. The branch tests at levels
        // 3 and 7 therefore only see counts gathered after one of these levels.
        if ((currentLevel == 1) || (currentLevel == 5) || (currentLevel == 9)) {
        	player.continueCount = 0;
        }
    	viewX = player.respawnX;
    	viewY = player.respawnY;
    	scrollCamera(player.posX, player.posY, (byte) 12);
    	prevViewX = viewX;
    	prevViewY = viewY;
    	// -1 is the same no-input value run sets when keys are released, so the player does not
    	// carry movement into the new level.
    	player.moveDir = -1;
    	levelComplete = false;
    	dialogDone = true;
    	System.gc();
   }

   /**
    * Opens the level 11 ending scene. It spawns a kind 30 human on the player's position, shifts
    * it 80 px to one side with a matching animation, sets the ending text and switches to
    * stateEnding. With no lives left, the side comes from the first kind 12 enemy, which is turned
    * toward the player. Otherwise it follows the player's dir, and the player gets action 0. run
    * calls it at level 11 when lives reach 0 or the level is complete.
    */
   private void placeCharacter() {
   	byte actorID = Game.spawnActor((byte) 2, (byte) 30, Game.loadSprite((byte) 30), player.posX, player.posY, (byte) 0, (byte) -1, (short) 0, (short) 0, (short) 0);
   	Game.humans[actorID].visible = true;
   	if (player.lives == 0) {
    		setText(Game.getString((short) 40));
    		// The loop stops at the first kind 12 enemy. If there is none, the new actor stays on
    		// the player's position with its default animation.
    		for (short i = 0; i < Game.enemyCount; i++) {
    			if (Game.enemies[i].kind == 12) {
    				// Example: an enemy at or left of the player sends the actor 80 px right,
    				// facing -1, and turns the enemy to facing and dir 1 with animation 0.
    				if (Game.enemies[i].posX <= player.posX) {
    					Game.humans[actorID].posX += 80;
    					Actor.setAnim(Game.humans[actorID], (byte) 1, true, (byte) -1);
    					Game.humans[actorID].facing = -1;
    					Actor.setAnim(Game.enemies[i], (byte) 0, true, (byte) -1);
    					Game.enemies[i].facing = 1;
    					Game.enemies[i].dir = 1;
    					break;
    				} else {
    					Game.humans[actorID].posX -= 80;
    					Actor.setAnim(Game.humans[actorID], (byte) 0, true, (byte) -1);
    					Actor.setAnim(Game.enemies[i], (byte) 1, true, (byte) -1);
    					Game.enemies[i].facing = -1;
    					Game.enemies[i].dir = -1;
    					break;
    				}
    			}
    		}
    	} else {
    		setText(Game.getString((short) 39));
    		if (player.dir == -1) {
    			Game.humans[actorID].posX -= 80;
    			Actor.setAnim(Game.humans[actorID], (byte) 0, true, (byte) -1);
    		} else {
    			Game.humans[actorID].posX += 80;
    			Actor.setAnim(Game.humans[actorID], (byte) 1, true, (byte) -1);
    			Game.humans[actorID].facing = -1;
    		}
    		player.setAction((byte) 0);
    	}
    	Game.playSound(10);
    	// The next tick of run takes the ending branch, which walks this actor toward the player
    	// and opens the text box.
    	state = stateEnding;
   }

   /**
    * Switches to the menu with the cursor on the first row and closes any dialogue. currentMenu is
    * left as it is; the load and continue actions set it to optionsMenuItems beforehand. menuFlag
    * 1 tells the toggle submenu's back entry to return to that options list. Called by the soft
    * keys during play and by hideNotify.
    */
   public void openMenu(boolean sound) {
   	if ((state == stateGame) && (player != null)) {
   		// In the game state elapsedMillis holds the start time set by run. Subtracting turns it
   		// into the play time so far while the menu is open, and menu item 2 turns it back into a
   		// start time when resuming.
   		player.elapsedMillis = System.currentTimeMillis() - player.elapsedMillis;
   	}
   	textShowing = false;
   	textDone = false;
   	// hideNotify passes false, so nothing plays while the application is in the background.
   	if (sound) {
   		Game.playSound(10);
   	}
   	state = stateMenu;
   	menuCursor = 0;
   	menuFlag = 1;
   }

   /**
    * Handles one key press according to state. During play it sets player.moveDir (0 right, 1
    * left, 2 up, 3 down, 4 fire, 7, 5 and 6 for keys 0, 1 and 3), opens the menu, uses traps and
    * humans, and pages dialogue. In the menu it moves a wrapping cursor and runs the selected
    * entry. Elsewhere it pages text, edits the name or ends the intro. A moveDir stays set until
    * keyReleased sets keyIdle and run clears it.
    */
   public void keyPressed(int keyCode)
   {
	// While keyIdle is false, run does not reset moveDir, so holding a key keeps the movement
	// going.
	keyIdle = false;
	// soft keys (-6, -7) and the select key (-5) are kept as raw codes
	if ((keyCode < 0) && (keyCode != -6) && (keyCode != -7) && (keyCode != -5)) {
		// Other negative codes, such as the device arrow keys, become game actions like UP or FIRE
		// so the cases below match them. Positive codes such as KEY_NUM5 are matched as they are.
		keyCode = getGameAction(keyCode);
	}
        if (state == stateGame) {
        	// Input is dropped while the camera is panning to a triggered enemy or the player is
        	// input-locked.
        	if ((autoScrollState != 0) || player.inputLocked) {
			return;
        	}
		switch (keyCode) {
			case -7:
			case -6:
				openMenu(true);
				break;
			case -5:
			case FIRE:
			case KEY_NUM5:
				// Traps can be used only outside modes 1 and 3 and poses 22 and 6. Each trap that
				// is live, visible, not dead and overlapping is used in turn, so interactIndex
				// ends on the last one.
				if ((player.mode != 1) && (player.mode != 3) && (player.pose != 22) && (player.pose != 6)) {
					short trapID;
					for (trapID = 0; trapID < Game.trapCount; trapID++) {
						Actor a = Game.traps[trapID];
				    		if ((a.alive) && (a.visible) && (!a.dead) && (overlaps(player, a))) {
				    			player.interacting = true;
				    			player.interactIndex = trapID;
				    			player.use();
				    		}
					}
				}
				// Only when no trap was used does fire either page the dialogue or look for a
				// human to interact with.
				if ((!player.interacting) && (player.mode != 1) && (player.mode != 3) && (player.pose != 22) && (player.pose != 6)) {
					if (textShowing) {
						// textScroll is where the last drawn box stopped. If it equals the cursor,
						// or the buffer end was reached, the box closes and the speaker returns to
						// animation 0. Otherwise the cursor jumps there to show the next page.
						// Example: a 120-character text whose first page ends at 58 moves the
						// cursor to 58. After the next paint textScroll is 120, so the following
						// press closes the box.
						if ((textCursor == textScroll) || (textScroll == textBuffer.length())) {
			  				Actor.setAnim(talkTarget, (byte) 0, true, (byte) -1);
							textShowing = false;
							textDone = false;
						} else {
							textCursor = textScroll;
						}
					} else {
						// touching is rebuilt by this scan and decides below whether fire becomes
						// an action or is used up by the interaction.
						player.touching = false;
						short npcID;
						for (npcID = 0; npcID < Game.humanCount; npcID++) {
							Actor a = Game.humans[npcID];
							// Kind 42 humans never react to the player; paint also never draws
							// them during play.
							if ((a.alive) && (a.visible) && (overlaps(player, a)) && (a.kind != 42)) {
								player.touching = true;
								// A kind 22 actor works only once, because dead is set here. Its
								// flags name the enemy kind it triggers, and triggeredKind keeps that
								// kind for run. The camera focuses on the matching enemy, the last
								// one if several match.
								if ((a.kind == 22) && (!a.dead)) {
									Game.playSound(9);
									Actor.setAnim(a, (byte) 1, true, (byte) -1);
									a.dead = true;
									for (int i = 0; i < Game.enemyCount; i++) {
										if ((Game.enemies[i].kind == a.flags) && (Game.enemies[i].alive)) {
											if (a.kind == 22) {
												autoScrollState = 1;
												triggeredKind = a.flags;
												focusX = Game.enemies[i].posX;
												focusY = Game.enemies[i].posY;
											} else {
												Actor.setAnim(Game.enemies[i], (byte) 1, true, (byte) 1);
											}
										}
									}
								} else if (a.flags == 127) {
									if ((currentLevel != 3) && (currentLevel != 7) && (currentLevel != 11)) {
										levelComplete = true;
									}
									if (levelComplete) {
										// Turns the stored start time into elapsed play time for
										// drawStats and adds 116 to the score. It then shows the
										// pause statistics; clearing loadDone and dialogDone lets
										// run call advanceLevel once paint has drawn that screen.
										player.elapsedMillis = System.currentTimeMillis() - player.elapsedMillis;
										player.score += 116;
										state = statePause;
										pauseShown = true;
										dialogDone = false;
										loadDone = false;
									}
								} else if ((a.kind == 19) && (a.flags >= 29) && (a.flags <= 38)) {
									talkTarget = a;
				    					Actor.setAnim(a, (byte) 1, true, (byte) -1);
									setText(Game.getString((short) a.flags));
									textDone = true;
									textShowing = true;
								}
							}
						}
					}
				}
				// Fire becomes moveDir 4 unless it was used on a trap or a human. In mode 1 it
				// always becomes 4. Example: pressing fire beside a speaking human leaves moveDir
				// at -1.
				if (((!player.interacting) && (!player.touching)) || (player.mode == 1)) {
					player.moveDir = 4;
				} else {
					player.moveDir = -1;
				}
				break;
			case UP:
			case KEY_NUM2:
				player.moveDir = 2;
				break;
			case LEFT:
			case KEY_NUM4:
				player.moveDir = 1;
				break;
			case RIGHT:
			case KEY_NUM6:
				player.moveDir = 0;
				break;
			case DOWN:
			case KEY_NUM8:
				if (textShowing) {
					if ((textCursor == textScroll) || (textScroll == textBuffer.length())) {
			  			Actor.setAnim(talkTarget, (byte) 0, true, (byte) -1);
						textShowing = false;
						textDone = false;
					} else {
						textCursor = textScroll;
					}
				} else {
					player.moveDir = 3;
				}
				break;
			// Keys 0, 1 and 3 give the extra moveDir codes 7, 5 and 6. Key 7 cycles the weapon and
			// leaves moveDir unchanged.
			case KEY_NUM0:
				player.moveDir = 7;
				break;
			case KEY_NUM1:
				player.moveDir = 5;
				break;
			case KEY_NUM3:
				player.moveDir = 6;
				break;
			case KEY_NUM7:
				player.cycleWeapon();
				break;
			default:
				break;
		}
        } else  if (state == stateMenu) {
		switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case FIRE:
			case KEY_NUM5:
				// Each entry is a string id that doubles as the action code. 1 starts a new game
				// through stateLoad, 3 loads saved progress, and 2 resumes. 7 exits, 11 opens the
				// toggles and 16 leaves them. 12 and 13 flip sound and music. 6, 5 and 4 show a
				// text, a composed text or the score table.
				if (currentMenu[menuCursor] == 1) {
                    Game.stopSounds();
					state = stateLoad;
					loadDone = false;
					// After a new game or a continue, the menu opened from play is the options
					// list, whose first entry (2) resumes.
					currentMenu = optionsMenuItems;
				} else if (currentMenu[menuCursor] == 3) {
					Game.stopSounds();
					// stateContinue makes run load saved progress through Game.loadProgress. loadDone
					// is cleared so it waits for the loading screen first.
					state = stateContinue;
					loadDone = false;
					currentMenu = optionsMenuItems;
				} else if (currentMenu[menuCursor] == 2) {
					// Resuming is allowed only with lives left and not after level 11 is complete.
					// Otherwise the game-over path runs: a score check, then name entry or the
					// score table.
					if ((player.lives > 0) && ((!levelComplete) || (currentLevel != 11))) {
						state = stateGame;
						player.elapsedMillis = System.currentTimeMillis() - player.elapsedMillis;
						Game.stopSounds();
					} else {
						state = stateGameOver;
						loadDone = false;
					}
                } else if (currentMenu[menuCursor] == 7) {
                    Game.stopSounds();
                    Game.instance.exitGame();
                } else if (currentMenu[menuCursor] == 11) {
                    // savedMenuFlag records which list opened the toggles, so entry 16 returns to
                    // the main list (flag 0) or the options list (flag 1) with the cursor on the
                    // first row.
                    savedMenuFlag = menuFlag;
                    currentMenu = toggleMenuItems;
                    menuCursor = 0;
                } else if (currentMenu[menuCursor] == 16) {
                    if (savedMenuFlag == 0) {
                        currentMenu = mainMenuItems;
                        menuFlag = 0;
                    } else {
                        currentMenu = optionsMenuItems;
                        menuFlag = 1;
                    }
                    menuCursor = 0;
                } else if (currentMenu[menuCursor] == 12) {
                    Game.soundEnabled = !Game.soundEnabled;
                } else if (currentMenu[menuCursor] == 13) {
                    Game.musicEnabled = !Game.musicEnabled;
                    // Turning music off stops whatever is playing; turning it on plays sound 10
                    // straight away.
                    if (!Game.musicEnabled) {
                        Game.stopSounds();
                    } else {
                        Game.playSound(10);
                    }
                } else if (currentMenu[menuCursor] == 6) {
					setText(Game.getString((short)28));
					state = stateMessage;
				} else if (currentMenu[menuCursor] == 5) {
                    // The lines are joined with '\n', which drawWrappedText treats as a line
                    // break.
                    setText(Game.getString((short) 0) + "\n" + Game.getString((short) 41) + Game.version + "\n" + Game.getString((short) 25) + "\n" + Game.getString((short) 27) + "\n" + Game.getString((short) 26));
                    state = stateMessage;
				} else if (currentMenu[menuCursor] == 4) {
					setText(Game.getNamesText());
					// textBuffer receives the names and statusText the scores; paint draws them as
					// two columns at x 60 and x 20.
					statusText = Game.getScoresText();
					state = stateScore;
				}
				break;
			case UP:
			case KEY_NUM2:
				// The cursor wraps at both ends, e.g. UP on the first of 7 entries selects index 6
				// and DOWN on index 6 returns to 0.
				if ((--menuCursor) < 0) {
					menuCursor = (byte) (currentMenu.length - 1);
				}
				break;
			case DOWN:
			case KEY_NUM8:
				if ((++menuCursor) > (currentMenu.length - 1)) {
					menuCursor = 0;
				}
				break;
			default:
				break;
		}
        } else if ((state == stateMessage) || (state == stateScore))  {
		switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case FIRE:
			case KEY_NUM5:
				state = stateMenu;
				break;
			case DOWN:
			case KEY_NUM6:
			case KEY_NUM8:
				if ((textCursor == textScroll) || (textScroll == textBuffer.length())) {
					textCursor = 0;
				} else {
					textCursor = textScroll;
				}
				break;
			default:
				break;
		}
	} else if (state == stateNames) {
		// Name entry edits nameChars, five indexes into Game.alphabet, with optionCursor as the
		// slot being changed. The right soft key (-7) saves the entry.
		switch (keyCode) {
			case -7:
				// '_' in the alphabet stands for a blank, so it becomes a space in the stored
				// name. The score table is shown afterwards and the menu is reset to the main
				// list.
				String name = "";
				for (byte i = 0; i < nameChars.length; i++) {
					if (Game.alphabet[nameChars[i]] == '_') {
						name += " ";
					} else {
						name += Game.alphabet[nameChars[i]];
					}
				}
				Game.addScore(player.score, name);
				setText(Game.getNamesText());
				statusText = Game.getScoresText();
				state = stateScore;
				currentMenu = mainMenuItems;
				menuFlag = 0;
				break;
			case -6:
			case -5:
			case FIRE:
			case KEY_NUM5:
				// The other select keys move to the next slot just like RIGHT, wrapping from the
				// last slot to the first.
				optionCursor++;
				if (optionCursor > nameChars.length - 1) {
					optionCursor = 0;
				}
				break;
			case UP:
			case KEY_NUM2:
				// UP steps the letter forward and wraps to index 0 after the last alphabet entry.
				// DOWN below steps back and wraps to the last entry.
				nameChars[optionCursor]++;
				if (nameChars[optionCursor] > Game.alphabet.length - 1) {
					nameChars[optionCursor] = 0;
				}
				break;
			case LEFT:
			case KEY_NUM4:
				optionCursor--;
				if (optionCursor < 0) {
					optionCursor = (byte) (nameChars.length - 1);
				}
				break;
			case RIGHT:
			case KEY_NUM6:
				optionCursor++;
				if (optionCursor > nameChars.length - 1) {
					optionCursor = 0;
				}
				break;
			case DOWN:
			case KEY_NUM8:
				nameChars[optionCursor]--;
				if (nameChars[optionCursor] < 0) {
					nameChars[optionCursor] = (byte) (Game.alphabet.length - 1);
				}
				break;
			default:
				break;
		}
	} else if (state == statePause) {
        // Any key hides the statistics. run then returns to play and restarts the play clock.
        pauseShown = false;
	} else if (state == stateEnding) {
		// In the ending, keys 0 and DOWN and the soft keys page the text. After the last page the
		// game goes to game over; clearing loadDone makes run wait for that screen first.
		if (((keyCode == KEY_NUM0) || (keyCode == DOWN) || (keyCode == -6) || (keyCode == -7)) && (textShowing)) {
			if ((textCursor == textScroll) || (textScroll == textBuffer.length())) {
				state = this.stateGameOver;
				loadDone = false;
				textShowing = false;
				textDone = false;
			} else {
				textCursor = textScroll;
			}
		}
	} else if ((state == stateIntro) && (introStage == 3)) {
		introStage = 5;
   	}
   }


   public void keyReleased(int keyCode)
   {
       // A single flag covers all keys, so releasing any key makes run stop the player's movement
       // even if another key is still held.
       keyIdle = true;
   }



   /**
    * Draws the screen for the current state. During play it draws the level, then traps, humans,
    * enemies, projectiles, the player, shots and the ghost. After them come the HUD, the enemy
    * health bar, the weapon hint, the dialogue box and the blinking notice, each over the one
    * before. While ready, it ends by queueing run, so the next tick follows this frame.
    */
   public synchronized void paint(Graphics graphics) {
       // DirectGraphics is used by drawEntity only for horizontally flipped image draws.
       final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
       graphics.setFont(font);
   	if (ready) {
   		if (state == stateGame) {
               graphics.setClip(0, 0, canvasWidth, canvasHeight);

               int i;
               Game.drawLevel(graphics);

               graphics.setColor(0);

        		for (i = 0; i < Game.trapCount; i++) {
        			Actor a = Game.traps[i];
        			if (a.alive) {
        				if (a.visible) {
        					drawEntity(graphics, directGraphics, a);
					}
				}
			}

        		for (i = 0; i < Game.humanCount; i++) {
        			Actor a = Game.humans[i];
        			if (a.alive) {
        				// Humans of kinds 20 and 42 are never drawn during play, though run still
        				// updates them.
        				if ((a.visible) && (a.kind != 20) && (a.kind != 42)) {
        					drawEntity(graphics, directGraphics, a);
					}
				}
			}

			for (i = 0; i < Game.enemyCount; i++) {
				Actor a = Game.enemies[i];
				if ((a.alive) && (a.visible)) {
					drawEntity(graphics, directGraphics, a);
					// An enemy of kind 1 to 4 or 10 to 12 becomes hoveredSprite when it is within
					// 80 px horizontally of the player's box and in front of the player. In front
					// means at or right of the player with player.dir 1, or left of it with dir
					// -1. If several qualify, the last one in the list is kept.
					if ((overlapsWithin(player, a, (short) 80)) && (((player.posX <= a.posX) && (player.dir == 1)) || ((player.posX > a.posX) && (player.dir == -1))) && ((a.kind >= 1) && (a.kind <= 4) || (a.kind >= 10) && (a.kind <= 12))) {
						hoveredSprite = a;
					}
				}
			}

               for (i = 0; i < Game.projectileCount; i++) {
                   Actor a = Game.projectiles[i];
				if (a.alive) {
              		    	if (a.visible) {
   						drawEntity(graphics, directGraphics, a);
					}
				}
			}

               if (player.visible) {
                   drawEntity(graphics, directGraphics, player);
			}

               for (i = 0; i < Game.shots.length; i++) {
                   Actor s = Game.shots[i];
					if (s != null) {
						if (s.alive) {
							if (s.visible) {
								drawEntity(graphics, directGraphics, s);
							}
						}
					}
			}

               if ((player.ghost.alive) && (player.ghost.visible)) {
                   drawEntity(graphics, directGraphics, player.ghost);
               }

               //draw player interface
               drawHud(graphics);

               // The health bar is drawn over the HUD and hoveredSprite is cleared again, so the
               // bar shows only in frames where an enemy qualified.
               if (hoveredSprite != null) {
                   drawHealthBar(graphics, hoveredSprite);
                   hoveredSprite = null;
               }

               //draw weapon hint
               graphics.setClip(canvasWidth - 11, canvasHeight - 8, 9, 6);
               graphics.drawImage(Game.sprites[2], canvasWidth - 11 - 36, canvasHeight - 8 - 11,
                   Graphics.LEFT | Graphics.TOP);
               graphics.setClip(0, 0, canvasWidth, canvasHeight);
               //draw dialogue
               if (textShowing) {
                   // The returned position is where this page ended; keyPressed compares it with
                   // textCursor to page or close.
                   textScroll = drawTextBox(graphics, textCursor, 0, lineSpacing);
               }
               //draw blinking notice
			if (flashTimer > 0) {
                   graphics.setClip(0, 0, canvasWidth, canvasHeight);
                   graphics.setColor(0xffffff);
                   // flashTimer % 4 <= 1 holds on two of every four frames, e.g. at 40 and 37, 36
                   // but not at 39, 38, which makes the notice blink.
                   if ((flashTimer % 4) <= 1) {
                       drawWrappedText(graphics, Game.getString((short) 19), 0, 5, screenWidth - 14, screenWidth >> 1, (viewHeight >> 1) - textMargin, Graphics.HCENTER);
                   }
                   flashTimer--;
			}
		} else if (state == stateIntro) {
   			drawFrame(graphics);
   			// The background sits below the logo drawn by drawFrame, at 3 + 8 + logo height from
   			// the top.
   			graphics.drawImage(Game.background, (canvasWidth >> 1) - (Game.background.getWidth() >> 1), 3 + 8 + Game.foreground.getHeight(), Graphics.LEFT | Graphics.TOP);
   			graphics.setColor(0xffffff);
   			// Before stage 3 string 18 is shown; from stage 3, while the intro waits for a key,
   			// string 43 is shown.
   			if (introStage < 3) {
	 			drawWrappedText(graphics, Game.getString((short) 18), 0, 5, screenWidth - 14, screenWidth >> 1, (viewHeight >> 1)+10, Graphics.HCENTER);
   			} else {
				drawWrappedText(graphics, Game.getString((short) 43), 0, 5, screenWidth - 14, screenWidth >> 1, (viewHeight >> 1)+10, Graphics.HCENTER);
   			}
   		} else if (state == stateMenu) {
   			drawFrame(graphics);
   			short menuTextOffset = 0;
			short menuItemWidth = 0;
			int menuEntriesNum = 0;
			byte currentIndex;
			// Shows a window of rows centred on the cursor: 2 rows on each side for lists of more
			// than 4 entries, else 1. Indexes past either end wrap, so with 3 entries and the
			// cursor on 0 the rows are entries 2, 0 and 1.
			byte items = (byte) (currentMenu.length > 4 ? visibleItems/2 : 1);
   			for (byte m = (byte) (menuCursor - items); m <= (byte) (menuCursor + items); m++) {
				currentIndex = m;
				if (m < 0) {
					currentIndex = (byte) (currentMenu.length + m);
				} else if (m > currentMenu.length - 1) {
					currentIndex = (byte) (m - currentMenu.length);
				}
				String menuItem = Game.getString((short) currentMenu[currentIndex]);
				// Entries 12 and 13 get string 14 or 15 appended, depending on the current sound
				// or music setting.
				if (currentMenu[currentIndex] == 12) {
					if (Game.soundEnabled) {
						menuItem = Game.getString((short) currentMenu[currentIndex]) + Game.getString((short) 14);
					} else {
						menuItem = Game.getString((short) currentMenu[currentIndex]) + Game.getString((short) 15);
					}
				} else if (currentMenu[currentIndex] == 13) {
					if (Game.musicEnabled) {
						menuItem = Game.getString((short) currentMenu[currentIndex]) + Game.getString((short) 14);
					} else {
						menuItem = Game.getString((short) currentMenu[currentIndex]) + Game.getString((short) 15);
					}
				}
				// The selected row gets a dark copy one pixel down-right as a shadow, and its
				// width is kept for placing the arrows. Other rows are drawn grey without a
				// shadow.
				if (currentIndex == menuCursor) {
					menuItemWidth = (short) font.stringWidth(menuItem);
	    				graphics.setColor(0x333333);
    					graphics.drawString(menuItem, (canvasWidth >> 1) + 1, menuTop + menuTextOffset + 1, Graphics.HCENTER | Graphics.TOP);
				}
    				if (currentIndex == menuCursor) {
    					graphics.setColor(0xffffff);
    				} else {
	    				graphics.setColor(0xbbbbbb);
    				}
    				graphics.drawString(menuItem, canvasWidth >> 1, menuTop + menuTextOffset, Graphics.HCENTER | Graphics.TOP);
   				menuTextOffset += lineHeight;
   			}
   			// '>' sits 8 px left of the selected text and '<' 4 px right of it, both on the middle
   			// row. Toggling arrowPhase each frame moves them 1 px in and out.
   			short cursorOffset = (short) ((canvasWidth >> 1) - (menuItemWidth >> 1) - 8);
        		graphics.setColor(0xffffff);
			graphics.drawChar('>', cursorOffset + arrowPhase, menuTop + (lineHeight * items), Graphics.LEFT | Graphics.TOP);
			graphics.drawChar('<', (short) (cursorOffset + (menuItemWidth + 12)) - arrowPhase, menuTop + (lineHeight * items), Graphics.LEFT | Graphics.TOP);
			if (arrowPhase == 0) {
				arrowPhase = 1;
			} else {
				arrowPhase = 0;
			}
    			graphics.setColor(0xffffff);
    			short aW = (short)font.stringWidth(Game.getString((short) 17));
			graphics.drawString(Game.getString((short) 17), canvasWidth - aW - 4, canvasHeight - font.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else if ((state == stateLoad) || (state == statePause) || (state == stateContinue) || (state == stateGameOver)) {
			// The pause screen shows statistics while pauseShown is set. Game over shows string 21
			// centred with a shadow. Loading, continuing and a pause with pauseShown cleared show
			// string 18 on the framed background.
			if ((state == statePause) && (pauseShown)) {
		 		drawFrame(graphics);
		 		drawStats(graphics);
			} else if (state == stateGameOver) {
				graphics.setColor(0x333333);
    				graphics.drawString(Game.getString((short) 21), (canvasWidth >> 1) + 1, (canvasHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0xffffff);
    				graphics.drawString(Game.getString((short) 21), canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP);
	 		} else {
   				drawFrame(graphics);
    				graphics.setColor(0);
    				graphics.drawString(Game.getString((short) 18), (canvasWidth >> 1) + 1, (canvasHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0xffffff);
    				graphics.drawString(Game.getString((short) 18), canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			}
				// Set after any of these screens has been drawn. run's load, continue, game-over
				// and pause steps wait for it, so the screen is visible before their slow work
				// starts.
				loadDone = true;
		} else if (state == stateMessage) {
    			drawFrame(graphics);
    			graphics.setColor(0x333333);
    			// The text is drawn twice, first as a dark shadow one pixel down-right and then in
    			// white. Only the white pass stores textScroll.
    			drawTextScroll(graphics, textCursor, (canvasWidth >> 1) + 1, titleY + 1);
    			graphics.setColor(0xffffff);
    			textScroll = drawTextScroll(graphics, textCursor, canvasWidth >> 1, titleY);
			// The down marker appears while there is a further page or the view is not at the
			// start, i.e. whenever a paging key would change the page.
			if ((textScroll != textBuffer.length()) || (textCursor != 0)) {
				graphics.setClip((canvasWidth >> 1) - 5, canvasHeight - 10, 5, 4);
				graphics.drawImage(Game.sprites[2], (canvasWidth >> 1) - 5 - 31, canvasHeight - 3 - 20,
					Graphics.LEFT | Graphics.TOP);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
			}
    			graphics.setColor(0xffffff);
    			short aW = (short)font.stringWidth(Game.getString((short) 16));
			graphics.drawString(Game.getString((short) 16), canvasWidth - aW - 4, canvasHeight - font.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else if (state == stateScore) {
    			drawFrame(graphics);
    			graphics.setColor(0x333333);
    			graphics.drawString(Game.getString((short) 4), (canvasWidth >> 1) + 1, titleY + 1, Graphics.HCENTER | Graphics.TOP);
    			// Scores (statusText) are drawn at x 20 and names (textBuffer) at x 60, one line
    			// under the title, each with a shadow.
    			drawTextLines(graphics, statusText, 0, 20 + 1, titleY + lineHeight + 1);
    			drawTextLines(graphics, textBuffer, 0, 60 + 1, titleY + lineHeight + 1);
    			graphics.setColor(0xffffff);
    			graphics.drawString(Game.getString((short) 4), canvasWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
    			drawTextLines(graphics, statusText, 0, 20, titleY + lineHeight);
    			drawTextLines(graphics, textBuffer, 0, 60, titleY + lineHeight);
    			graphics.setColor(0xffffff);
    			short aW = (short)font.stringWidth(Game.getString((short) 16));
			graphics.drawString(Game.getString((short) 16), canvasWidth - aW - 4, canvasHeight - font.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else if (state == stateNames) {
    			drawFrame(graphics);
    			graphics.setColor(0x333333);
    			graphics.drawString(Game.getString((short) 4), (canvasWidth >> 1) + 1, titleY + 1, Graphics.HCENTER | Graphics.TOP);
    			graphics.drawString(Game.getString((short) 9), 10, titleY + lineHeight + 9 + 1, Graphics.LEFT | Graphics.TOP);
    			graphics.drawString(String.valueOf(player.score), (canvasWidth >> 1) + 25, titleY + lineHeight + 9 + 1, Graphics.LEFT | Graphics.TOP);
    			graphics.drawString(Game.getString((short) 8), (canvasWidth >> 1) + 1, titleY + (3 * lineHeight) + 1, Graphics.HCENTER | Graphics.TOP);
    			graphics.setColor(0xffffff);
    			graphics.drawString(Game.getString((short) 4), canvasWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
    			graphics.drawString(Game.getString((short) 9), 10, titleY + lineHeight + 9, Graphics.LEFT | Graphics.TOP);
    			graphics.drawString(String.valueOf(player.score), (canvasWidth >> 1) + 24, titleY + lineHeight + 9, Graphics.LEFT | Graphics.TOP);
    			graphics.drawString(Game.getString((short) 8), canvasWidth >> 1, titleY + (3 * lineHeight), Graphics.HCENTER | Graphics.TOP);
			// The five letters start 15 px left of centre, 9 px apart, and the slot under
			// optionCursor is drawn white.
			short nameOffset = (short) ((canvasWidth >> 1) - 15);
			for (byte i = 0; i < nameChars.length; i++) {
				graphics.setColor(0x333333);
				graphics.drawChar(Game.alphabet[nameChars[i]], nameOffset + 1, titleY + (4 * lineHeight) + 4 + 1, Graphics.HCENTER | Graphics.TOP);
				if (i == optionCursor) {
					graphics.setColor(0xffffff);
				} else {
    					graphics.setColor(0xbbbbbb);
				}
				graphics.drawChar(Game.alphabet[nameChars[i]], nameOffset, titleY + (4 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP);
				nameOffset += 9;
			}
    			graphics.setColor(0xffffff);
    			short bW = (short)font.stringWidth(Game.getString((short) 42));
			graphics.drawString(Game.getString((short) 42), canvasWidth - bW - 4, canvasHeight - font.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else if (state == stateEnding) {
               Game.drawLevel(graphics);
               int i;
        		for (i = 0; i < Game.humanCount; i++) {
        			Actor a = Game.humans[i];
        			if (a.alive) {
        				if (a.visible) {
        					drawEntity(graphics, directGraphics, a);
					}
				}
			}
    			if (!levelComplete) {
				for (i = 0; i < Game.enemyCount; i++) {
   					Actor a = Game.enemies[i];
						if (a.alive) {
	        					drawEntity(graphics, directGraphics, a);
	        				}
					}
			}
    			drawEntity(graphics, directGraphics, player);
			if (textShowing) {
				textScroll = drawTextBox(graphics, textCursor, 0, (byte) (lineSpacing - 1));
			}
		}
		Game.display.callSerially(this);
   	}
    }

    /**
     * Splices replacement into source in place of the first '$', e.g. "a$b" with "3" gives "a3b".
     * source must contain a '$'; without one, substring is called with -1 and throws.
     */
    private String replaceDollar(String source, String replacement) {
        int pos = source.indexOf('$');
        String p1 = source.substring(0, pos);
        String p2 = source.substring(pos + 1, source.length());
        return p1 + replacement + p2;
    }

   /**
    * Fills the canvas dark grey, draws four nested one-pixel rectangles 0 to 3 px in as a bevelled
    * border, and centres the logo at the top. Menu, intro, message, score, name, pause and loading
    * screens draw it first.
    */
   private void drawFrame(Graphics g) {
   	g.setColor(0x333333);
   	g.fillRect(0, 0, canvasWidth, canvasHeight);
   	g.setColor(0);
   	g.drawRect(0, 0, canvasWidth - 2, canvasHeight - 2);
   	g.setColor(0x7f7f7f);
   	g.drawRect(1, 1, canvasWidth - 2 - 1, canvasHeight - 2 - 1);
   	g.setColor(0);
   	g.drawRect(2, 2, canvasWidth - 3 - 2, canvasHeight - 3 - 2);
   	g.setColor(0x262626);
   	g.drawRect(3, 3, canvasWidth - 4 - 3, canvasHeight - 4 - 3);
   	g.drawImage(Game.foreground, (canvasWidth >> 1) - (Game.foreground.getWidth() >> 1), 3, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Bars use one pixel per 10 points: an outline, a dark fill for the maximum and a bright fill
    * for the current value. Example: maxHp 300 and health 150 give a 30 px dark bar with 15 px of
    * red. The energy bar appears only once weaponLevel is above 0.
    */
   private void drawHud(Graphics g) {
   	g.setClip(0, 0, canvasWidth, canvasHeight);

   	g.setColor(0xeab600);
	g.drawRect(2, 2, (player.maxHp / 10) + 1, 4);
   	g.setColor(0x663300);
	g.fillRect(3, 3, player.maxHp / 10, 3);
	g.setColor(0xf03702);
	g.fillRect(3, 3, player.health / 10, 3);

	if (player.weaponLevel > 0) {
	   	g.setColor(0xeab600);
		g.drawRect(2, 8, (player.maxEnergy / 10) + 1, 4);
	   	g.setColor(0x0d5689);
		g.fillRect(3, 9, player.maxEnergy / 10, 3);
	   	g.setColor(0x53b6fb);
		g.fillRect(3, 9, player.energy / 10, 3);
	}

   	/* lives */
	g.setColor(0xeab600);
    	// The count shown is lives - 1 and is hidden at 1 life or fewer. Values under 10 get a
    	// leading space, so one- and two-digit numbers end at the same column.
    	if (player.lives - 1 > 0) {
	    	if (player.lives - 1 < 10) {
	    		g.drawString(" " + (player.lives - 1), 2, 15, Graphics.LEFT | Graphics.TOP);
	    	} else {
	    		g.drawString("" + (player.lives - 1), 2, 15, Graphics.LEFT | Graphics.TOP);
	    	}
	}
   }

   /**
    * Draws a bar right-aligned 2 px from the right edge. Its red part is anchored at the right
    * end. Example: at width 128, maxHealth 200 gives a 20 px bar from x 106, and health 50 fills 5
    * px from x 121. Only kinds 1 to 4 and 10 to 12 get a bar; kinds 3 and 4 are drawn without
    * resetting the clip first.
    */
   private void drawHealthBar(Graphics g, Actor a) {
   	if ((a.kind == 1) || (a.kind == 2) || ((a.kind >= 10) && (a.kind <= 12))) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		int hbW = a.maxHealth / 10;
		int hbX = screenWidth - 2 - hbW;
		int hbY = 3;
	   	g.setColor(0xeab600);
		g.drawRect(hbX - 1, hbY - 1, hbW + 1, 4);
	   	g.setColor(0x663300);
		g.fillRect(hbX, hbY, a.maxHealth / 10, 3);
		g.setColor(0xf03702);
		g.fillRect(hbX + hbW - a.health / 10, hbY, a.health / 10, 3);
	} else {
		if ((a.kind == 3) || (a.kind == 4)) {
			int hbW = a.maxHealth / 10;
			int hbX = screenWidth - 2 - hbW;
			int hbY = 3;
		   	g.setColor(0xeab600);
			g.drawRect(hbX - 1, hbY - 1, hbW + 1, 4);
		   	g.setColor(0x663300);
			g.fillRect(hbX, hbY, hbW, 3);
			g.setColor(0xf03702);
			g.fillRect(hbX + hbW - a.health / 10, hbY, a.health / 10, 3);
		}
	}
   }

   /**
    * Builds the statistics text from strings 20, 22, 24 and 23, filling each '$' with lives, score
    * and play time, and draws it centred with a shadow. The call to setText replaces textBuffer
    * and the paging position on every frame it is drawn.
    */
   private void drawStats(Graphics g) {
   	String message = Game.getString((short) 20);
   	message += "\n \n" + replaceDollar(Game.getString((short) 22), Integer.toString(player.lives));
    message += "\n" + replaceDollar(Game.getString((short) 24), Integer.toString(player.score));

    // At this point elapsedMillis holds play time, not a start time. Example: 125000 ms gives 125
    // s, which prints as 2:05. Anything from 3600 s upward prints as 59:59.
    int secondsElapsed = Math.abs((int) (player.elapsedMillis / 1000));
    String timeStr;
    if (secondsElapsed > (60*60)-1) {
        timeStr = "59:59";
    } else {
        int minutes = secondsElapsed / 60;
        int seconds = secondsElapsed - (minutes * 60);
        timeStr = minutes + ":" + (seconds < 10 ? ("0" + seconds) : ("" + seconds));
    }
    message += "\n" + replaceDollar(Game.getString((short) 23), timeStr);

   	setText(message);
   	g.setColor(0x333333);
    	drawTextScroll(g, 0, (canvasWidth >> 1) + 1, titleY + 1);
    	g.setColor(0xffffff);
    	drawTextScroll(g, 0, canvasWidth >> 1, titleY);
   }

   /**
    * Draws a grey box across the screen whose top is given by the third argument. Its height is
    * one font line per line shown plus 11 px. Text starts 3 px from the left and textMargin px
    * below the top, wrapped to screenWidth - 10. It returns where the page ended.
    */
   private int drawTextBox(Graphics g, int startIndex, int left, byte visibleItems) {
	g.setClip(0, 0, canvasWidth, canvasHeight);
    	g.setColor(0xbbbbbb);
    	g.fillRect(0, left, screenWidth, (font.getHeight() * visibleItems) + 11);
    	g.setColor(0xffffff);
    	return drawWrappedText(g, textBuffer, startIndex, visibleItems, screenWidth - 10, 3, left + textMargin, Graphics.LEFT);
   }

   private int drawTextLines(Graphics g, String text, int startIndex, int x, int y) {
    	// Wraps to screenWidth minus twice textMargin minus 4, e.g. 114 px on a 128 px screen,
    	// showing up to lineSpacing lines.
    	return drawWrappedText(g, text, startIndex, lineSpacing, screenWidth - (textMargin << 1) - 4, x, y, Graphics.LEFT);
   }

   private int drawTextScroll(Graphics g, int textCursor, int x, int y) {
    	return drawWrappedText(g, textBuffer, textCursor, lineSpacing, screenWidth - (textMargin << 1) - 4, x, y, Graphics.HCENTER);
   }

   /**
    * Draws buffer from startPos until visibleItems lines are drawn or the text runs out, and
    * returns where the next page starts (the buffer length once everything is shown). Widths are
    * summed character by character. At the limit, the line is cut at the last space seen and
    * scanning restarts at that space. Example with 6 px characters and width 20: "ab cd ef" draws
    * "ab", " cd", " ef". A line with no space since its start yields an empty line and no
    * progress.
    */
   private int drawWrappedText(Graphics g, String buffer, int startPos, int visibleItems, int width, int x, int y, int anchor) {
   	int lineStart = startPos;
   	int lineCounter = 0;
   	int lineEnd = startPos;
   	int lineWidth = 0;
   	int pos = startPos;
   	while ((pos < buffer.length()) && (lineCounter < visibleItems)) {
   		char c = buffer.charAt(pos);
   		lineWidth += font.charWidth(c);
   		// The space test comes before the width test, so a space that itself crosses the limit
   		// becomes the break point.
   		if (c == ' ') {
   			lineEnd = pos;
   		}
   		if (lineWidth >= width) {
    			g.drawString(buffer.substring(lineStart, lineEnd), x, y, Graphics.TOP | anchor);
   			y += font.getHeight();
   			pos = lineStart = (lineEnd);
   			lineCounter++;
   			lineWidth = 0;
   		} else if (c == '\n') {
   			g.drawString(buffer.substring(lineStart, pos), x, y, Graphics.TOP | anchor);
   			y += font.getHeight();
   			pos++;
   			pos = lineStart = lineEnd = (pos);
   			lineCounter++;
   			lineWidth = 0;
   		} else {
   			pos++;
   		}
   	}
   	// The last partial line is drawn only when the scan reached the end of the text, not when the
   	// line limit stopped it. lineStart then equals the length, which tells callers the whole text
   	// is shown.
   	if ((pos == buffer.length()) && (lineStart < pos)) {
   		g.drawString(buffer.substring(lineStart, pos), x, y, Graphics.TOP | anchor);
   		lineStart = pos;
	}
	return lineStart;
   }

    /**
     * Resets both paging positions, so every new text starts on its first page.
     */
    private void setText(String s) {
        textBuffer = s;
        textScroll = 0;
        textCursor = 0;
    }

   /**
    * Draws one actor relative to the view. x is posX - viewX plus frame value 4, and y is posY - 2
    * - viewY + viewPadTop with per-kind nudges. The clip is cut to the frame's values 2 and 3 as
    * width and height, and the actor's image is shifted by values 0 and 1 so only that frame
    * shows. Some kinds get extra drawing: bars, bases, lines, tiles, the ghost, and weapon or part
    * overlays.
    */
   private void drawEntity(Graphics g, DirectGraphics dg, Actor sprite)
   {
      	// Only the clip size is saved, so restoring assumes callers left the clip at 0,0; paint
      	// sets it that way before its draw loops.
      	final int clipX = g.getClipWidth();
      	final int clipY = g.getClipHeight();
   	int adjX = sprite.posX - viewX + Actor.animValue(sprite.kind, sprite.frame, 4);
   	int adjY = sprite.posY - 2 - viewY + viewPadTop;
   	if ((sprite.kind == 6) || (sprite.kind == 23) || (sprite.kind == 43) || ((sprite.kind >= 31) && (sprite.kind <= 33))){
   		adjY += 2;
   	} else if ((sprite.kind >= 19) && (sprite.kind < 23)) {
   		adjY += 3;
   	} else if (sprite.kind == 7) {
   		adjY += Actor.animValue(sprite.kind, sprite.frame, 3) - 2;
	} else if (sprite.kind == 8) {
   		adjX++;
   		adjY -= 5;
	} else if (sprite.kind == 9) {
   		adjX -= 6;
   		adjY -= 5;
	} else if (sprite.kind == 5) {
   		adjY++;
	}
   	int lX = adjX;
   	int lY = adjY;
	// lY, one pixel above adjY, anchors the bottom of the image, while adjY stays the bottom edge
	// of the clip.
	lY--;
   	int sX = Actor.animValue(sprite.kind, sprite.frame, 2);
   	int sY = Actor.animValue(sprite.kind, sprite.frame, 3);
   	// Kind 24 is drawn as colour bars centred on its width: frame 0 a 1 px line half of barHeight
   	// tall, frames 1 and 2 wider layered bars of full barHeight. damageSprite sets barHeight to
   	// the dying enemy's height.
   	if (sprite.kind == 24) {
   		if (sprite.frame == 0) {
	    		g.setColor(0x0051c0);
	    		g.fillRect(lX + (sprite.width >> 1), lY - (sprite.barHeight >> 2), 1, sprite.barHeight >> 1);
   		} else if (sprite.frame == 1) {
	    		g.setColor(0x4f95ff);
	    		g.fillRect(lX + (sprite.width >> 1) - 1, lY - (sprite.barHeight >> 1), 4, sprite.barHeight);
	    		g.setColor(0x0051c0);
	    		g.fillRect(lX + (sprite.width >> 1), lY - (sprite.barHeight >> 1), 2, sprite.barHeight);
   		} else if (sprite.frame == 2) {
	    		g.setColor(0x8dbbff);
	    		g.fillRect(lX + (sprite.width >> 1) - 2, lY - (sprite.barHeight >> 1), 5, sprite.barHeight);
	    		g.setColor(0x4f95ff);
	    		g.fillRect(lX + (sprite.width >> 1) - 1, lY - (sprite.barHeight >> 1), 4, sprite.barHeight);
	    		g.setColor(0x0051c0);
	    		g.fillRect(lX + (sprite.width >> 1), lY - (sprite.barHeight >> 1), 2, sprite.barHeight);
   		}
   	} else if ((sprite.kind >= 16) && (sprite.kind <= 18)) {
   		g.setClip(adjX - Actor.animValue(sprite.kind, sprite.frame, 4), adjY-8, Actor.animValue(sprite.kind, 2, 2), Actor.animValue(sprite.kind, 2, 3));
   	   	g.drawImage(Game.sprites[2], lX - Actor.animValue(sprite.kind, 2, 0) - Actor.animValue(sprite.kind, sprite.frame, 4), lY + (Actor.animValue(sprite.kind, 2, 1)) - ((Actor.animValue(sprite.kind, 2, 3)) * 2) + 1, Graphics.LEFT | Graphics.BOTTOM);
   		g.setClip(0, 0, clipX, clipY);
   		adjY -= 8;
   		lY = adjY;
   		lY--;
		if (sprite.dead) {
		    sY = 0;
   		    sX = 0;
   		}
   	} else if (sprite.kind == 4) {
   		g.setColor(0x4a6466);
   		g.drawLine(lX + (sprite.width >> 1) - Actor.animValue(sprite.kind, sprite.frame, 4), sprite.respawnY - viewY, lX + (sprite.width >> 1) - Actor.animValue(sprite.kind, sprite.frame, 4), lY - sprite.height);
    	}
    	// Tiled drawing uses body segments from table entry 0, then an end piece from entry 1.
    	// animIndex and frame are overwritten on the actor itself. Example: timer 3 facing 1
    	// draws segments at 0, 10 and 20 and the end piece at 30.
    	if ((sprite.kind == 25) && (sprite.link != -1)) {
		// drawn as repeated 10 pixel wide segments followed by an end piece
		int tapeLineWidth = 10;
		sprite.animIndex = 0;
		sprite.frame = Actor.animTable[sprite.kind][sprite.animSet][sprite.animIndex];
		int start = 0;
		// Facing -1 draws segments 1 to timer; other facings draw 0 to timer - 1. Both draw timer
		// segments, shifted by one place.
		int end = sprite.timer;
		if (sprite.facing == -1) {
			start = 1;
		} else {
			end--;
		}
		for (int i = start; i <= end; i++) {
			g.setClip(adjX + (i * tapeLineWidth), adjY - sY, tapeLineWidth, sY);
			// Frames whose value 1 exceeds the image height by more than 1 are taken from the row
			// value 1 minus the height and drawn mirrored.
			if (Actor.animValue(sprite.kind, sprite.frame, 1) > sprite.image.getHeight() + 1) {
				int height = Actor.animValue(sprite.kind, sprite.frame, 1) - sprite.image.getHeight();
				dg.drawImage(sprite.image, lX - Actor.animValue(sprite.kind, sprite.frame, 0) + (tapeLineWidth * i), lY + (sprite.image.getHeight() - height), Graphics.LEFT | Graphics.BOTTOM,
					DirectGraphics.FLIP_HORIZONTAL);
			} else {
				g.drawImage(sprite.image, lX - Actor.animValue(sprite.kind, sprite.frame, 0) + (tapeLineWidth * i), lY + (sprite.image.getHeight() - Actor.animValue(sprite.kind, sprite.frame, 1)), Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		sprite.animIndex = 1;
		sprite.frame = Actor.animTable[sprite.kind][sprite.animSet][sprite.animIndex];
		// Facing 1 with timer above 1 puts the end piece after the last segment, at timer × 10 px.
		// Every other case draws it mirrored at the actor's own x.
		if ((sprite.facing == 1) && (sprite.timer > 1)) {
			g.setClip(adjX + (sprite.timer * tapeLineWidth), adjY - sY, sX, sY);
			g.drawImage(sprite.image, lX - Actor.animValue(sprite.kind, sprite.frame, 0) + (sprite.timer * tapeLineWidth), lY + (sprite.image.getHeight() - Actor.animValue(sprite.kind, sprite.frame, 1)), Graphics.LEFT | Graphics.BOTTOM);
		} else {
			g.setClip(adjX, adjY - sY, sX, sY);
			int height = Actor.animValue(sprite.kind, sprite.frame, 1) - sprite.image.getHeight();
			dg.drawImage(sprite.image, lX - Actor.animValue(sprite.kind, sprite.frame, 0), lY + (sprite.image.getHeight() - height), Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
		}
		g.setClip(0, 0, clipX, clipY);
   	} else {
	    	// The clip is kept on the canvas: a left overhang shrinks the width, and the top is
	    	// cut at 0. The right and bottom edges are trimmed too. Example: adjX -5 with width 20
	    	// gives a clip at 0 that is 15 px wide.
	    	if (adjX < 0)  {
	    		sX += adjX;
	    		adjX = 0;
	    	}
	    	if (adjY - sY < 0) {
	    		sY = adjY;
	    	}
	    	if (lX + sX > canvasWidth) {
	    		sX = canvasWidth - lX;
	    	}
	    	if (lY > canvasHeight) {
	    		sY -= lY - canvasHeight;
	    		adjY = canvasHeight;
	    	}
	    	g.setClip(adjX, adjY - sY, sX, sY);
	    	if (Actor.animValue(sprite.kind, sprite.frame, 1) > sprite.image.getHeight() + 1) {
				int height = Actor.animValue(sprite.kind, sprite.frame, 1) - sprite.image.getHeight();
				dg.drawImage(sprite.image, lX - Actor.animValue(sprite.kind, sprite.frame, 0), lY + (sprite.image.getHeight() - height), Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
	    	} else {
				g.drawImage(sprite.image, lX - Actor.animValue(sprite.kind, sprite.frame, 0), lY + (sprite.image.getHeight() - Actor.animValue(sprite.kind, sprite.frame, 1)), Graphics.LEFT | Graphics.BOTTOM);
			}
		g.setClip(0, 0, clipX, clipY);
    	}
    	// On frames 2 and 6, kinds 1, 2, 10 and 11 with flag bit 2 place player.ghost beside
    	// themselves, offset per animation set, and draw it. This happens during painting, and run
    	// tests the ghost against enemies for double damage.
    	if ((((sprite.kind >= 1) && (sprite.kind < 3)) || ((sprite.kind >= 10) && (sprite.kind <= 11))) &&
   	((sprite.flags & 2) == 2) && ((sprite.frame == 2) || (sprite.frame == 6))) {
	   	player.ghost.posX = sprite.posX;
	   	player.ghost.posY = sprite.posY;
	   	player.ghost.dead = false;
	   	player.ghost.alive = true;
	   	player.ghost.link = -1;
	   	// Each set and frame pair gives its own animation and offset, e.g. set 4 on frame 2 puts
	   	// the ghost 23 px right and 11 px up with animation 6. Sets 5 and 7 place it to the left.
	   	if ((sprite.animSet == 4) && (sprite.frame == 2)) {
	    		Actor.setAnim(player.ghost, (byte) 6, true, (byte) -1);
	    		player.ghost.posX += 23;
	    		player.ghost.posY -= 11;
	   	}
	   	if ((sprite.animSet == 5) && (sprite.frame == 6)) {
	    		Actor.setAnim(player.ghost, (byte) 7, true, (byte) -1);
	    		player.ghost.posX -= 13;
	    		player.ghost.posY -= 11;
	   	}
	   	if ((sprite.animSet == 6) && (sprite.frame == 2)) {
	    		Actor.setAnim(player.ghost, (byte) 4, true, (byte) -1);
	    		player.ghost.posX += 13;
	    		player.ghost.posY -= 3;
	   	}
	   	if ((sprite.animSet == 7) && (sprite.frame == 6)) {
	    		Actor.setAnim(player.ghost, (byte) 5, true, (byte) -1);
	    		player.ghost.posX -= 8;
	    		player.ghost.posY -= 3;
	   	}
   		// The ghost is drawn at once, so it appears in the same frame in which it was placed.
   		drawEntity(g, dg, player.ghost);
   	}
    	// The player in mode 1 and pose 16 gets a weapon overlay from sprite sheet 1 on the attack
    	// frames 30 and 72, the same frames run uses for weapon hits. Sets 14, 15, 12 and 13 pick
    	// base entries 0, 3, 6 and 9 and an offset. Example: set 14 on frame 30 with weaponLevel 2
    	// uses kind 25 entry 2, drawn 16 px right and 3 px up.
    	if ((sprite.equals(player)) && (((Player) sprite).mode == 1)) {
   		int frame = -1;
   		if (sprite.pose == 16) {
 	   		if ((sprite.animSet == 14) && (sprite.frame == 30)) {
				frame = 0;
				lX += 16;
				lY -= 3;
   			}
	   		if ((sprite.animSet == 15) && (sprite.frame == 72)) {
				frame = 3;
				lX -= 5;
				lY -= 3;
   			}
	   		if ((sprite.animSet == 12) && (sprite.frame == 30)) {
				frame = 6;
				lX += 26;
				lY -= 11;
   			}
	   		if ((sprite.animSet == 13) && (sprite.frame == 72)) {
				frame = 9;
				lX -= 5;
				lY -= 11;
   			}
   			if (frame > -1) {
   				// weapon overlay frame depends on the player's weapon level
   				byte weaponFrame = (byte) (frame + ((Player) sprite).weaponLevel);
   				int offsetX = lX;
   				int clipTop = lY - Actor.animValue(25, weaponFrame, 3);
		    	int x = lX - Actor.animValue(25, weaponFrame, 0);
    		    	int y = lY - Actor.animValue(25, weaponFrame, 1);
    				short weaponWidth = Actor.animValue(25, weaponFrame, 2);
    				int weaponHeight = Actor.animValue(25, weaponFrame, 3);
	    		y++;
		    	// The overlay's clip is trimmed at the right and bottom edges of the canvas.
		    	if (x + weaponWidth > canvasWidth) {
		    		weaponWidth = (short) (canvasWidth - x);
		    	}
		    	if (y > canvasHeight) {
		    		weaponHeight -= y - canvasHeight;
		    		clipTop = canvasHeight;
		    	}
   				g.setClip(offsetX, clipTop, weaponWidth, weaponHeight);
	    	   	if (Actor.animValue(25, weaponFrame, 1) > Game.sprites[1].getHeight() + 1) {
					int height = y + Game.sprites[1].getHeight();
					dg.drawImage(Game.sprites[1], x, height, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	    	   	} else {
					g.drawImage(Game.sprites[1], x, y, Graphics.LEFT | Graphics.TOP);
				}
	   			g.setClip(0, 0, clipX, clipY);
   			}
   		}
   	} else if ((sprite.kind == 1) || (sprite.kind == 2) || (sprite.kind == 10) || (sprite.kind == 11)) {
   		int frame = 0;
   		if (sprite.kind == 1) {
   			frame = 38;
   		} else if (sprite.kind == 2) {
   			frame = 39;
   		} else if (sprite.kind == 10) {
   			frame = 40;
   		} else if (sprite.kind == 11) {
   			frame = 41;
   		}
    		byte localFrame = sprite.frame;
    		int drawX;
   		int offsetX = drawX = sprite.posX - viewX + Game.frameTable[frame-38][localFrame * 2] + Actor.animValue(sprite.kind, localFrame, 4);
   		int drawY;
   		int offsetY = drawY = sprite.posY - 2 - viewY + viewPadTop - Game.frameTable[frame-38][localFrame * 2 + 1];
		drawY--;
    		short partWidth = Actor.animValue(frame, localFrame, 2);
    		int partHeight = Actor.animValue(frame, localFrame, 3);
    		// The part's clip is trimmed at the right and bottom canvas edges, as for the actor
    		// itself.
    		if (drawX + partWidth > canvasWidth) {
    			partWidth = (short) (canvasWidth - drawX);
    		}
    		if (drawY > canvasHeight) {
    			partHeight -= drawY - canvasHeight;
    			offsetY = canvasHeight;
    		}
   		g.setClip(offsetX, offsetY - partHeight, partWidth, partHeight);
    	   	if (Actor.animValue(frame, localFrame, 1) > Game.sprites[15].getHeight() + 1) {
			int height = Actor.animValue(frame, localFrame, 1) - Game.sprites[15].getHeight();
			dg.drawImage(Game.sprites[15], drawX - Actor.animValue(frame, localFrame, 0), drawY + (Game.sprites[15].getHeight() - height), Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
    	   	} else {
			g.drawImage(Game.sprites[15], drawX - Actor.animValue(frame, localFrame, 0), drawY + (Game.sprites[15].getHeight() - Actor.animValue(frame, localFrame, 1)), Graphics.LEFT | Graphics.BOTTOM);
		}
   		g.setClip(0, 0, canvasWidth, canvasHeight);
   	}
   }

   /**
    * Same as overlapsWithin with no margin; boxes that only touch edges do not count.
    */
   public static boolean overlaps(Actor a, Actor b) {
   	return overlapsWithin(a, b, (short) 0);
   }

   /**
    * Boxes have posX as the left edge and posY as the bottom, with the top at posY - height. The
    * test widens b horizontally by offset on each side and uses strict comparisons. Example: a at
    * x 100, width 10 and b at x 150, width 10 with offset 40 fail, because 150 - 40 = 110 is not
    * below 110.
    */
   public static boolean overlapsWithin(Actor a, Actor b, short offset) {
   	return (((b.posX + b.width + offset) > a.posX) && (b.posY > (a.posY - a.height)) && ((b.posX - offset) < (a.posX + a.width)) && (b.posY - b.height < a.posY));
   }

   public boolean isInside(Actor me, int minX, int minY, int maxX, int maxY) {
   	// Tests posX and posY against the minimums, and posX - width and posY - height against the
   	// maximums. run calls it with the view grown by 80 px to decide which actors are shown and
   	// updated.
   	return (me.posX >= minX) && (me.posX - me.width <= maxX) && (me.posY >= minY) && (me.posY - me.height <= maxY);
   }

   /**
    * Moves the view at most step px per axis toward the target and snaps when within step. With
    * dir -1 the target sits cameraOffsetLeftX from the left edge, otherwise cameraOffsetX, and it is
    * centred vertically. Example: at width 128 the player stays 80 or 32 px from the left, reached
    * in 12 px moves.
    */
   private void scrollCamera(int destX, int destY, byte step) {
   	if (player.dir == -1) {
		// Example with dir -1, cameraOffsetLeftX 80 and destX 500: the target is 420. From viewX
		// 400 one call gives 412, because 400 < 408. The next call snaps to 420, since 412 is
		// within 12 px.
		if (viewX > destX - cameraOffsetLeftX + step) {
	     		viewX -= step;
	     	} else if (viewX < destX - cameraOffsetLeftX - step) {
	     		viewX += step;
		} else {
	     		viewX = destX - cameraOffsetLeftX;
	     	}
   	} else {
		if (viewX < destX - cameraOffsetX - step) {
	     		viewX += step;
	     	} else if (viewX > destX - cameraOffsetX + step) {
	     		viewX -= step;
		} else {
	     		viewX = destX - cameraOffsetX;
	     	}
   	}
    	if (viewY > destY - cameraOffsetY + step) {
    		viewY -= step;
   	} else if (viewY < destY - cameraOffsetY - step) {
    		viewY += step;
    	} else {
    		viewY = destY - cameraOffsetY;
    	}
	// The view is clamped to the level, left first and then right, so a level narrower than the
	// screen ends with a negative viewX. Game.levelHeight is the bottom bound.
	if (viewX < 0) {
		viewX = 0;
	}
   	// viewRight and viewBottom are stored as well, because run builds its visibility box from
   	// them.
   	viewRight = (viewX + screenWidth);
   	if (viewRight > Game.levelWidth) {
   		viewRight = Game.levelWidth;
   		viewX = viewRight - screenWidth;
	}
	if (viewY < 0) {
		viewY = 0;
	}
   	viewBottom = (viewY + viewHeight);
   	if (viewBottom > Game.levelHeight) {
		viewBottom = Game.levelHeight;
   		viewY = viewBottom - viewHeight;
	}
  }

    /**
     * MIDP calls this when the canvas leaves the screen. Outside the intro it stops sounds and
     * opens the menu silently, which also freezes the play clock. During name entry the entry
     * screen is kept.
     */
    public void hideNotify() {
        if (state != stateIntro) {
            Game.stopSounds();
            if (state != stateNames) {
                openMenu(false);
            }
        }
    }

    /**
     * Interruptions are ignored; the pauses only pace the ticks.
     */
    private void sleep(int interval) {
    	try {
    		Thread.sleep(interval);
    	} catch (Exception e) {
    		//no action
    	}
    }

    /**
     * Lowers an enemy's health by value; health -1 marks an actor that cannot be damaged. Kinds 1
     * to 3 and 10 to 12, unless in aiState 4, enter hit state 5 for a 4-tick push handled by run.
     * On death it adds points, may drop a trap and removes the enemy, spawning a kind 24 effect.
     * spriteIndex must be the actor's index in Game.enemies.
     */
    public void damageSprite(Actor sprite, int spriteIndex, short value) {
        if (sprite.health != -1) {

            if (((sprite.kind >= 1) && (sprite.kind <= 3)  || (sprite.kind >= 10) && (sprite.kind <= 12)) && (sprite.aiState != 4)) {
                sprite.health -= value;
                // An enemy already in state 5 only loses health. Its saved values and timer stay
                // unchanged, so run later restores the state from before the first hit.
                if (sprite.aiState != 5) {
                    sprite.savedFacing = sprite.facing;
                    sprite.savedDir = sprite.dir;
                    sprite.savedPose = sprite.pose;
                    sprite.savedState = sprite.aiState;
                    sprite.savedTimer = sprite.moveTimer;
                    // facing becomes the push direction, away from the player, and dir the
                    // opposite. run moves the enemy 4 px per tick in the facing direction. Kinds 3
                    // and 12 keep their animation.
                    if (sprite.posX > player.posX) {
                    	sprite.facing = 1;
                    	sprite.dir = -1;
                    } else {
                    	sprite.facing = -1;
                    	sprite.dir = 1;
                    }
                    sprite.moveTimer = 0;
                    if ((sprite.kind != 3) && (sprite.kind != 12)) {
                    	if (sprite.dir == 1) {
                        	Actor.setAnim(sprite, (byte) 8, true, (byte) -1);
		            } else {
	                    	Actor.setAnim(sprite, (byte) 9, true, (byte) -1);
	            		}
                    }
                    sprite.timer = 4;
                    sprite.aiState = 5;
                }
            } else {
                sprite.health -= value;
            }
            if (sprite.health <= 0) {
                player.score += sprite.points;
                // Killing a kind 10 to 12 enemy completes the level, which ends level 11 and lets
                // flags 127 humans on levels 3 and 7 finish the level.
                if ((sprite.kind >= 10) && (sprite.kind <= 12)) {
                    levelComplete = true;
                    if (sprite.kind == 10) {
                        Game.playSound(2);
                    } else if (sprite.kind == 11) {
                        Game.playSound(2);
                    } else if (sprite.kind == 12) {
                        Game.playSound(2);
                    }
                } else if (sprite.kind != 43) {
                    if (sprite.kind == 1) {
                        Game.playSound(2);
                    } else if (sprite.kind == 2) {
                        Game.playSound(2);
                    } else if (sprite.kind == 3) {
                        Game.playSound(1);
                    } else if (sprite.kind == 4) {
                        Game.playSound(1);
                    }
                }

                // A spawnKind from 13 to 18 drops a visible trap of that kind where the enemy
                // died.
                if ((sprite.spawnKind >= 13) && (sprite.spawnKind < 19)) {
                    byte trapIndex = Game.spawnActor((byte) 1, sprite.spawnKind, (byte) 2, sprite.posX, sprite.posY, (byte) 0, (byte) 127, (short) 0, (short) 0, (short) 0);
                    Actor.setAnim(Game.traps[trapIndex], (byte) 0, true, (byte) -1);
                    Game.traps[trapIndex].visible = true;
                }
                Game.enemies[spriteIndex].alive = false;

    		if (sprite.kind != 43) {
        		// The effect starts at the enemy's mid-height, and its bars take the enemy's
        		// height. run removes it once it is no longer visible.
        		byte actorID =  Game.spawnActor((byte) 4, (byte) 24, (byte) 1, sprite.posX, sprite.posY - (sprite.height >> 1), (byte) 100, (byte) 0, (short) 0, (short) 0, (short) 0);
        		Actor.setAnim(Game.projectiles[actorID], (byte) 0, true, (byte) -1);
        		Game.projectiles[actorID].barHeight = sprite.height;
        		Game.projectiles[actorID].visible = true;
            }

            } else {
                // A surviving enemy plays sound 3 for kind 43 and sound 6 otherwise, except in
                // aiState 4.
                if (sprite.aiState != 4) {
		    		if (sprite.kind == 43) {
		    			Game.playSound(3);
		    		} else {
		    			Game.playSound(6);
		    		}
				}
            }
        }
    }

   /**
    * One game tick: requests a repaint and applies idle input, then runs the branch for the
    * current state. During play that covers the player, the camera, enemies near the view, shots,
    * traps, humans, projectiles, checkpoints and every kind of hit. It then sleeps and checks for
    * game over or the ending. Any exception is printed, strings are reloaded and the game restarts
    * at the intro.
    */
   public void run()
   {
	repaint();
	System.gc();
	// With keys released during play, movement stops and an idle action is chosen from mode and
	// pose. Poses 10 to 12 get action 10, mode 1 gets 9 unless in pose 16 or locked, and mode 3
	// gets 4. Otherwise action 0, unless the pose is 0, 3, 5, 6, 7, 8 or 22.
	if ((keyIdle) && (state == stateGame)) {
		idleFrames = 0;
		player.moveDir = -1;
		if ((player.pose != 11) && (player.pose != 12) && (player.pose != 10)) {
			if (player.mode == 1) {
				if ((player.pose != 16) && !player.inputLocked) {
					player.setAction((byte) 9);
				}
			} else if (player.mode == 3) {
				player.setAction((byte) 4);
			} else if ((player.pose != 3) && (player.pose != 5) && (player.pose != 7) && (player.pose != 8) && (player.pose != 6) && (player.pose != 0) && (player.pose != 22)) {
				player.setAction((byte) 0);
			}
		} else {
			player.setAction((byte) 10);
		}
	}
	try {
        	if (ready) {
	        	if (state == stateGame) {
		   		// While dialogue is open only humans are updated (the else branch), so play is
		   		// frozen behind the box.
		   		if (!textShowing) {
                			if (player.landed) {
                    				player.land();
                			}
                			player.update();
                			if (player.ghost.visible) {
                				Game.updateActor(player.ghost);
                			}
			    		prevViewX = viewX;
			    		prevViewY = viewY;
					// keyPressed sets the state to 1. It then counts to 11 over ten ticks before
					// the pan starts, and past 10 it grows only on ticks where the view did not
					// move. At 15 the triggered enemies animate. At 25 focus returns to the player
					// and the state becomes -1, which pans back and ends at 0.
					if (autoScrollState >= 1 && autoScrollState <= 10) {
						autoScrollState++;
					}
					// camera pans to the target, then returns to the player
					if (autoScrollState > 10) {
   						scrollCamera(focusX, focusY, (byte) 12);
						if ((viewX == prevViewX) && (viewY == prevViewY)) {
							autoScrollState++;
						}
						// This animates the enemies whose kind was stored in triggeredKind by the kind
						// 22 actor in keyPressed.
						if (autoScrollState == 15) {
							for (int i = 0; i < Game.enemyCount; i++) {
								if (Game.enemies[i].kind == triggeredKind) {
									Actor.setAnim(Game.enemies[i], (byte) 1, true, (byte) 1);
								}
							}
							Game.playSound(5);
						}
						if (autoScrollState == 25) {
							focusX = player.posX;
							focusY = player.posY;
							autoScrollState = -1;
						}
					} else if (autoScrollState < 0) {
   						scrollCamera(focusX, focusY, (byte) 12);
						if ((viewX == prevViewX) && (viewY == prevViewY)) {
							autoScrollState = 0;
						}
					} else {
	                			scrollCamera(player.posX, player.posY, (byte) 12);
					}
					for (short i = 0; i < Game.enemyCount; i++) {
		    				Actor a = Game.enemies[i];
		    				if (a.alive) {
		    					// Enemies outside the view grown by 80 px are hidden, put back to
		    					// aiState 0 and not updated; kind 5 always stays active.
		    					if (!isInside(a, viewX - 80, viewY - 80, viewRight + 80, viewBottom + 80) && (a.kind != 5)) {
					    			a.visible = false;
					    			a.aiState = 0;
		    					} else {
					    			a.visible = true;
		    					// A kind 7 enemy whose timer reached 0 is removed.
		    					if ((a.kind == 7) && (a.timer == 0)) {
							    	Game.enemies[i].alive = false;
		    					}
		    					// Kind 43 shows damage by quarters, e.g. with maxHealth 100:
		    					// animation 1 at 75 or less, 2 at 50 or less, 3 at 25 or less.
		    					// Above 75 it keeps its current animation.
		    					if (a.kind == 43) {
		    						if (a.health <= (a.maxHealth/4)) {
								    	Actor.setAnim(a, (byte) 3, true, (byte) -1);
		    						} else if (a.health <= ((a.maxHealth/4)*2)) {
								    	Actor.setAnim(a, (byte) 2, true, (byte) -1);
		    						} else if (a.health <= ((a.maxHealth/4)*3)) {
								    	Actor.setAnim(a, (byte) 1, true, (byte) -1);
		    						}
		    					}
							    // Kinds 8 and 9 with flag bit 0x10 attack whenever their cooldown
							    // is 0.
							    if (((a.kind == 8) || (a.kind == 9)) && ((a.flags & 0x10) == 16) && (a.cooldown == 0)) {
		    						Game.attack(a, (byte) 16);
							    }
							    if ((a.kind >= 1) && (a.kind <= 3) || (a.kind >= 10) && (a.kind <= 12)) {
								// knocked back after a hit
								if (a.aiState == 5)  {
									if (a.facing == 1) {
										a.moveTo(a.posX + 4, a.posY);
									} else {
										a.moveTo(a.posX - 4, a.posY);
									}
									// A push that ends on a spot Game.isPassable rejects is
									// undone. After the 4 ticks set by damageSprite (up to 16 px),
									// the saved values come back.
									if (!Game.isPassable(a.posX, a.posY, a.width, a.height, (byte) 4, a.facing)) {
										if (a.facing == -1) {
											a.moveTo(a.posX + 4, a.posY);
										} else if (a.facing == 1) {
											a.moveTo(a.posX - 4, a.posY);
										}
									}
									a.timer--;
									if (a.timer <= 0)
									{
										a.facing = a.savedFacing;
										a.dir = a.savedDir;
										a.aiState = a.savedState;
										a.pose = a.savedPose;
										a.moveTimer = a.savedTimer;
									}
								}
			    					// Kind 12 attacks with 32 outside animation sets 4 to 7 when
			    					// not being pushed. Kind 3 attacks with 8 if it has flag bit
			    					// 8. The other kinds run the idle and chase logic below.
			    					if (a.kind == 12) {
									if (((a.animSet < 4) || (a.animSet > 7)) && (a.aiState != 5) && (a.cooldown == 0)) {
			    							Game.attack(a, (byte) 32);
								    }
								} else if (a.kind == 3) {
									if (((a.flags & 8) == 8) && (a.cooldown == 0)) {
			    							Game.attack(a, (byte) 8);
								    }
								} else {
									// Idle enemies turn toward the player with animation 2 or 3.
									// If the player is within 80 px horizontally and inside the
									// enemy's height band, they switch to chasing (aiState 1) with
									// animation 1 or 0.
									if (a.aiState == 0) {
								    		if (player.posX < a.posX) {
						    					a.dir = -1;
						    					a.facing = -1;
								    		} else {
						    					a.dir = 1;
						    					a.facing = 1;
								    		}
								    		if (a.dir == 1) {
		                                Actor.setAnim(a, (byte) 2, true, (byte) -1);
								    		} else {
	                            					Actor.setAnim(a, (byte) 3, true, (byte) -1);
								    		}
							                a.moveTimer = 0;
								    		if (isInside(player, a.posX - 80, a.posY - a.height, a.posX + a.width + 80, a.posY)) {
									    		if ((a.dir == -1) && (player.posX < a.posX)) {
									    			a.aiState = 1;
								                    Actor.setAnim(a, (byte) 1, true, (byte) -1);
									    		} else if ((a.dir == 1) && (player.posX > a.posX)) {
									    			a.aiState = 1;
								                    Actor.setAnim(a, (byte) 0, true, (byte) -1);
									    		}
								    		} else {
								                if (a.moveTimer == 0) {
										    		if (player.posX < a.posX) {
								    					a.dir = -1;
								    					a.facing = -1;
										    		} else {
								    					a.dir = 1;
								    					a.facing = 1;
										    		}
									    		} else {
										    		if ((a.dir == -1) && (player.posX > a.posX)) {
										    			a.aiState = 0;
									    				a.facing = -1;
											    		if (a.animSet != 1) {
					                                Actor.setAnim(a, (byte) 1, true, (byte) -1);
											   	}
										    		} else if ((a.dir == 1) && (player.posX <= a.posX)) {
										    			a.aiState = 0;
									    				a.facing = 1;
											    		if (a.animSet != 0) {
	                                Actor.setAnim(a, (byte) 0, true, (byte) -1);
											   	}
										    		}
									    		}
								    		}
								    	}
							    		// Chasing outside sets 4 to 7 (kind 12 also above set 1).
							    		// At moveTimer 2 the enemy may turn toward the player,
							    		// with chance (49 - level) in 100. Example: at level 1, 52
							    		// to 99 exceed 51, which is 48%.
							    		if ((a.aiState == 1) && (((a.animSet < 4) || (a.animSet > 7)) || ((a.kind == 12) && (a.animSet > 1)))) {
						    				if (a.moveTimer == 2) {
 	                                    if ((Math.abs(Game.random.nextInt()) % 100) > 50+currentLevel) {
					                        if (player.posX < a.posX) {
						    				    			a.dir = -1;
						    				    			a.facing = -1;
												} else {
						    				    			a.dir = 1;
						    				    			a.facing = 1;
												}
						    				}
						    				if ((a.animSet != 1) && (a.dir == -1)) {
						                        Actor.setAnim(a, (byte) 1, true, (byte) -1);
						    				} else if ((a.animSet != 0) && (a.dir == 1)) {
						                        Actor.setAnim(a, (byte) 0, true, (byte) -1);
						    				}
						    			}
								    		// Losing the player drops back to idle in the current
								    		// direction. A roll above 60 (39%) sets moveTimer 2;
								    		// otherwise it turns toward the player with animation
								    		// 2 or 3.
								    		if (!isInside(player, a.posX - 80, a.posY - a.height, a.posX + a.width + 80, a.posY)) {
									    		if (a.dir == -1) {
									    			a.aiState = 0;
								    				a.facing = -1;
										    		if (a.animSet != 1) {
			                                Actor.setAnim(a, (byte) 1, true, (byte) -1);
										   	}
									    		} else if (a.dir == 1) {
									    			a.aiState = 0;
								    				a.facing = 1;
										    		if (a.animSet != 0) {
		                                Actor.setAnim(a, (byte) 0, true, (byte) -1);
										   	}
									    		}
								 				if ((Math.abs(Game.random.nextInt()) % 100) > 60) {
								    				a.moveTimer = 2;
								    			} else {
											    		if (player.posX < a.posX) {
									    					a.dir = -1;
									    					a.facing = -1;
											    		} else {
									    					a.dir = 1;
									    					a.facing = 1;
											    		}
											    		if (a.dir == 1) {
			                                Actor.setAnim(a, (byte) 2, true, (byte) -1);
											   	} else {
		                                Actor.setAnim(a, (byte) 3, true, (byte) -1);
											   	}
								                a.moveTimer = 0;
									    	}
								    		} else {
								    		// At least 40 px from the player, a roll above 50 +
								    		// level switches to animation 2 or 3 and resets
								    		// moveTimer.
								    		if ((Math.abs(player.posX - a.posX) >= 40) && (Math.abs(Game.random.nextInt()) % 100 > 50 + currentLevel)) {
											    	if (a.dir == 1) {
					                                Actor.setAnim(a, (byte) 2, true, (byte) -1);
											   	} else {
		                                Actor.setAnim(a, (byte) 3, true, (byte) -1);
											   	}
    							                a.moveTimer = 0;
								    		}
								    		if (a.moveTimer == 0) {
								 				if ((Math.abs(Game.random.nextInt()) % 100) > 50 + currentLevel) {
								    			    a.moveTimer = 2;
											    		if ((a.animSet != 1) && (a.dir == -1)) {
							                                    Actor.setAnim(a, (byte) 1, true, (byte) -1);
								    			} else if ((a.animSet != 0) && (a.dir == 1)) {
							                                    Actor.setAnim(a, (byte) 0, true, (byte) -1);
								    			}
								    				} else {
											    		if (a.dir == 1) {
									                                Actor.setAnim(a, (byte) 2, true, (byte) -1);
											   	} else {
			                                Actor.setAnim(a, (byte) 3, true, (byte) -1);
											   	}
    							                a.moveTimer = 0;
									    	}
								    		} else {
								    			a.moveTimer = 2;
								    			if ((a.animSet != 1) && (a.dir == -1)) {
								                        Actor.setAnim(a, (byte) 1, true, (byte) -1);
								    			} else if ((a.animSet != 0) && (a.dir == 1)) {
								                        Actor.setAnim(a, (byte) 0, true, (byte) -1);
								    			}
								    		}

								    		// Flag bit 2 attacks when the enemy's dir points at
								    		// the player: at contact, or within 40 px on a roll
								    		// above 92 + level (6% at level 1). Bit 4 attacks at
								    		// contact, otherwise faces its dir and attacks with 4
								    		// when the cooldown is 0. Bit 8 attacks with 8 when
								    		// the cooldown is 0.
								    		if (!a.dead) {
							 			if ((a.flags & 2) == 2) {
							 				int dir = 1;
							        			if (player.posX > a.posX) {
							        				dir = -1;
							        			}
								    			if (overlapsWithin(player, a, (short) 40) && (dir != a.dir) && ((Math.abs(Game.random.nextInt()) % 100) > 92+currentLevel)) {
								    				Game.attack(a, (byte) 2);
							 	    				a.moveTimer = 0;
								    			}
								    			if (overlapsWithin(player, a, (short) 0) && (dir != a.dir)) {
							 	    			Game.attack(a, (byte) 2);
							 	    			a.moveTimer = 0;
								    			}
							 			}
							 			if ((a.flags & 4) == 4) {
							 				int dir = 1;
							        			if (player.posX > a.posX) {
							        				dir = -1;
							        			}
							                                   	if (overlapsWithin(player, a, (short) 0) && (dir != a.dir)) {
							 	    					Game.attack(a, (byte) 2);
	        								    			a.moveTimer = 0;
											} else {
									                        if ((a.animSet != 1) && (a.dir == -1)) {
                                            				    	Actor.setAnim(a, (byte) 1, true, (byte) -1);
									                        } else if ((a.animSet != 0) && (a.dir == 1)) {
									                              Actor.setAnim(a, (byte) 0, true, (byte) -1);
									                        }
									                        if (a.cooldown == 0) {
								    						Game.attack(a, (byte) 4);
									                  	}
	                        				}
							      	} else if (((a.flags & 8) == 8) && (a.cooldown == 0)) {
						    				Game.attack(a, (byte) 8);
							 		}
								    		}
										}
							    		}
							    	}
							    // A grounded enemy in sets 4 to 7 goes back to chasing. Kind 12
							    // keeps its facing as dir with moveTimer 6; others reverse facing
							    // with moveTimer 2. The animation is chosen from dir.
							    if ((a.grounded) && ((a.animSet >= 4) && (a.animSet <= 7))) {
								if (a.kind == 12) {
									a.moveTimer = 6;
									a.dir = a.facing;
								} else {
									a.facing *= -1;
									a.moveTimer = 2;
								}
								if (a.dir == -1) {
									a.aiState = 1;
									Actor.setAnim(a, (byte) 1, true, (byte) -1);
								} else if (a.dir == 1) {
									a.aiState = 1;
									Actor.setAnim(a, (byte) 0, true, (byte) -1);
		                            	}
							    }
						    }
						    // The result of updateActor is stored as grounded and read by the
						    // landing check above on the next tick.
						    a.grounded = Game.updateActor(a);
					    }
				    }
				}
		    		// Shots are updated every tick, wherever they are.
		    		for (int i = 0; i < Game.shots.length; i++) {
		    	 		Actor s = Game.shots[i];
		    			if (s != null) {
			    			if (s.alive) {
	              			Game.updateActor(s);
				      	}
					}
		    		}
    			for (short i = 0; i < Game.trapCount; i++) {
    		        Actor a = Game.traps[i];
				if (a.alive) {
			  		if (isInside(a, viewX - 80, viewY - 80, viewRight + 80, viewBottom + 80)) {
						a.visible = true;
		              	    	Game.updateActor(a);
					} else {
						a.visible = false;
					}
				}
			}
		        for (short i = 0; i < Game.humanCount; i++) {
		      	    	Actor a = Game.humans[i];
				if (a.alive) {
			  		if (isInside(a, viewX - 80, viewY - 80, viewRight + 80, viewBottom + 80)) {
						a.visible = true;
		    		        Game.updateActor(a);
					} else {
					    	a.visible = false;
					}
				}
			}
		        // A projectile that is not visible after its update is removed for good.
		        for (short i = 0; i < Game.projectileCount; i++) {
		      	    	Actor a = Game.projectiles[i];
				if (a.alive) {
		                	Game.updateActor(a);
		                	if (!a.visible) {
		                		Game.projectiles[i].alive = false;
		                	}
			        }
			}
			// checkpoints update the respawn position
			for (short i = 0; i < Game.humanCount; i++) {
	      	    	Actor a = Game.humans[i];
	      	    	// Only humans flagged 126 count, and only while canTeleport allows it. The
	      	    	// player must also stand exactly at the row given by tileToY(tileIndex(...)).
	      	    	if ((a.alive) && (a.visible) && (a.flags == 126) && (player.canTeleport())) {
		       			short feetTile = Game.tileIndex(player.posX + (player.width >> 1), player.posY);
        	   			if ((overlaps(player, a)) && (Game.tileToY(feetTile) == player.posY)) {
    	            				// Later level starts and continues place the view at this
    	            				// respawn position.
    	            				player.respawnX = a.posX;
    	            				player.respawnY = a.posY;
    	            			}
		     	}
		     }
 	             for (short i = 0; i < Game.enemyCount; i++) {
		      	Actor a = Game.enemies[i];
			int modX = 0;
			// During weapon frames 30 and 72 in mode 1 the contact test is widened by 10 px, so
			// the weapon reaches the enemy.
			if ((player.mode == 1) && ((player.frame == 30) || (player.frame == 72))) {
				modX = 10;
			}
			if (a.alive && a.visible && overlapsWithin(player, a, (short) modX)) {
			        	// Contact hurts only while player.link is 0 and the pose is not 8. Flags 1
			        	// deal full damage and other odd flags damage / 10, both skipped for kinds
			        	// 43 and 6 to 9 and during weapon frames. Bit 2 on enemy frames 2 or 6
			        	// deals damage × 10 outside mode 1 (5 becomes 50) and knocks the player
			        	// back, except from kinds 3 and 4.
			        	if ((player.link == 0) && (player.pose != 8)) {
			        		short hp = player.health;
			    			if (a.flags == 1) {
			    				if ((a.kind != 43) && (a.kind != 6) && (a.kind != 7) && (a.kind != 8) && (a.kind != 9) && (player.frame != 30) && (player.frame != 72)) {
					        		player.health -= a.damage;
		    				}
		       			} else if (((a.flags & 1) == 1) && (a.flags > 1)) {
			    				if ((a.kind != 43) && (a.kind != 6) && (a.kind != 7) && (a.kind != 8) && (a.kind != 9) && (player.frame != 30) && (player.frame != 72)) {
					    		player.health -= (a.damage/10);
			    				}
	        				} else if (((a.flags & 2) == 2) && ((a.frame == 2) || (a.frame == 6)) && (player.pose != 15) && (player.pose != 22)) {
    	        							if (player.mode != 1) {
			    		    					player.health -= (a.damage*10);
			    							} else {
			    		    					player.health -= a.damage;
		    		    					}
                												if ((a.kind != 3) && (a.kind != 4)) {
					                						player.knockback(a.posX, a.facing, false, (byte) 4);
	                				}
	        					}
	        					// Contact with a kind 7 enemy moves its timer from 35 on to 36.
	        					if ((a.kind == 7) && (a.timer == 35)) {
	        						a.timer++;
	        					}
		    					if (player.health <= 0) {
                											// At zero health the player is marked defeated only
                											// by enemies whose flags are at most 1 and whose
                											// kind is not 3, 4 or 5. Other causes set action 8
                											// and play sound 4.
                											if ((a.kind != 3) && (a.kind != 4) && (a.kind != 5) && (((a.flags & 1) != 1) || (a.flags <= 1)) && (a.flags <= 1)) {
                									player.defeated = true;
                											} else {
                                				player.setAction((byte) 8);
												Game.playSound(4);
                											}
			    					} else {
			    						player.defeated = false;
			    					}
			    					// hp was read before this enemy's damage, so sound 6 plays
			    					// only when health actually dropped.
			    					if (hp > player.health) {
		    							Game.playSound(6);
			    					}
								}
								//weapon hit
	        						if ((player.mode == 1) && ((player.frame == 30) || (player.frame == 72)) && (((player.dir == 1) && (player.posX <= a.posX)) || ((player.dir == -1) && (player.posX >= a.posX)))) {
	        					damageSprite(a, i, player.strength);
	        				}
				}
				// Touching the ghost deals twice the player's strength.
				if (a.alive && a.visible && player.ghost.visible && player.ghost.alive && overlaps(player.ghost, a)) {
	        			damageSprite(a, i, (short) (player.strength*2));
				}
			}
			for (int i = 0; i < Game.shots.length; i++) {
	    			// A shot hits at most once and is removed. In pose 15 the player takes a third
	    			// of the damage and half the knockback power (2 instead of 4).
	    			if ((Game.shots[i] != null) && (Game.shots[i].alive) && (player.pose != 8) && (player.link == 0) && (overlaps(player, Game.shots[i]))) {
								byte power = 4;
								if (player.pose == 15) {
							    		player.health -= (Game.shots[i].damage/3);
							    		power /= 2;
	        							} else {
							    		player.health -= Game.shots[i].damage;
			    				}
	                			Game.playSound(6);
	                			player.knockback(Game.shots[i].posX, Game.shots[i].facing, true, power);
			    				if (player.health <= 0) {
									player.defeated = true;
								} else {
									player.defeated = false;
								}
					    			Actor a = Game.shots[i];
					    			Game.shots[i].visible = false;
					    			a.alive = false;
				}
			}
			} else {
				for (short i = 0; i < Game.humanCount; i++) {
		      		Actor a = Game.humans[i];
				if (a.alive) {
		        			if (isInside(a, viewX - 80, viewY - 80, viewRight + 80, viewBottom + 80)) {
						a.visible = true;
        					Game.updateActor(a);
		        			} else {
					    		a.visible = false;
					}
				}
			}
		}
		// Play ticks are paced by frameDelay, which is 5 ms.
		sleep(frameDelay);
		// Level 11 ends through placeCharacter, when lives run out or when the level is complete.
		// On any other level, losing the last life goes straight to game over.
		if (player.lives == 0) {
            if (currentLevel == 11) {
                 placeCharacter();
		    } else {
  				state = stateGameOver;
  			}
            } else if (levelComplete && currentLevel == 11) {
            	placeCharacter();
		}
		} else if (state == stateEnding) {
			/* update sprites */
			if (!levelComplete) {
				// The last kind 12 enemy in the list is kept in hoveredSprite, and only it is
				// updated during the ending.
				if (hoveredSprite == null) {
					for (short i = 0; i < Game.enemyCount; i++) {
						Actor a = Game.enemies[i];
						if (a.kind == 12) {
							hoveredSprite = a;
						}
					}
				}
				Game.updateActor(hoveredSprite);
			}
			for (short i = 0; i < Game.humanCount; i++) {
	      		Actor a = Game.humans[i];
	      		// The kind 30 actor walks by moveSpeed in its facing direction until it is within
	      		// half its width of the player. The text box then opens once, while textDone and
	      		// textShowing are both false: when the kind 12 enemy is within 40 px or the level
	      		// is complete. The camera takes one step toward a point 10 px right of and 50 px
	      		// above the player.
	      		if (a.kind == 30) {
		      		if (overlapsWithin(a, player, (short) (a.width >> 1))) {
					if ((hoveredSprite != null) && (overlapsWithin(hoveredSprite, player, (short) 40))) {
			    			if (!textDone && !textShowing) {
			    				textShowing = true;
			    				scrollCamera(player.posX + 10, player.posY - 50, (byte) 12);
						}
			    		} else {
			    			if (levelComplete) {
			    				if (!textDone && !textShowing) {
			    					textShowing = true;
			    	     				scrollCamera(player.posX + 10, player.posY - 50, (byte) 12);
								}
			    			}
			    		}
				} else {
					a.posX += (a.facing == 1 ? a.moveSpeed : -a.moveSpeed);
				}
	      		} else {
					Game.updateActor(a);
				}
			}
		} else if (state == stateIntro) {
			// Stage 0 loads the intro images and stage 1 the game data and the player, with
			// failures ignored. The stage then rises by one per tick up to 3, where keyPressed
			// waits for a key, and sound 10 starts at stage 2. Stage 5 frees the background and
			// opens the main menu.
			if (introStage == 0) {
				Game.background = Image.createImage("/intro.png");
				Game.foreground = Image.createImage("/logo.png");
			} else if (introStage == 1) {
          		try {
          			Game.openScores("tsbase", (byte) 5);
	    		 		Game.loadTileKinds();
	    				Game.loadSpriteTable();
	    				Game.loadSounds();
	    				Game.loadBaseSprites();
	   				player = new Player((byte) 0);
	    				System.gc();
	    			} catch (Exception ex) {
	    				//no action
	    			}
			} else if (introStage == 5){
				Game.background = null;
   				currentMenu = mainMenuItems;
   				menuFlag = 0;
				state = stateMenu;
				System.gc();
			}
			if (introStage < 3) {
				introStage++;
			}
			if (introStage == 2) {
				Game.playSound(10);
			}
			if (introStage >= 2) {
				sleep(50);
			}
		} else if (state == stateMenu) {
			sleep(50);
		} else if (state == stateLoad) {
			// After paint has shown the loading screen, a new game starts at level 1 and the play
			// clock starts counting from now.
			if (loadDone) {
				sleep(100);
				startLevel();
				state = stateGame;
				player.elapsedMillis = System.currentTimeMillis();
			}
		} else if (state == statePause) {
       		// advanceLevel runs once per pause after the pause screen is drawn. When a key clears
       		// pauseShown, play resumes with the clock restarted.
       		if ((loadDone) && (!dialogDone)) {
   	   			advanceLevel();
   	   			sleep(500);
            	}
            if (!pauseShown) {
				state = stateGame;
				player.elapsedMillis = System.currentTimeMillis();
    	        }
		} else if (state == stateContinue) {
			if (loadDone) {
				sleep(100);
				try {
					// -1 from loadProgress, or any exception, starts a new game at level 1;
					// otherwise the saved level is loaded.
					currentLevel = Game.loadProgress(player);
					if (currentLevel == -1) {
						startLevel();
					} else {
						Game.loadLevel(this, currentLevel);
					}
				} catch (Exception ex) {
					startLevel();
				}
				newGameFlag = 0;
				viewX = player.respawnX;
				viewY = player.respawnY;
				scrollCamera(player.posX + 10, player.posY, (byte) 12);
				prevViewX = viewX;
				prevViewY = viewY;
				state = stateGame;
				player.elapsedMillis = System.currentTimeMillis();
				levelComplete = false;
			}
		} else if (state == stateGameOver) {
			if (loadDone) {
				sleep(1000);
	    			// After a second's pause, a score that ranks in the table (rankOf not -1)
	    			// leads to name entry on the first slot; otherwise the table is shown. Either
	    			// way the menu, level and newGameFlag are reset for a new game.
	    			if (Game.rankOf(player.score) != -1) {
	    				state = stateNames;
	    				optionCursor = 0;
	    			} else {
					setText(Game.getNamesText());
					statusText = Game.getScoresText();
					state = stateScore;
				}
   				currentMenu = mainMenuItems;
   				menuFlag = 0;
				currentLevel = 1;
                newGameFlag = 1;
				Game.playSound(10);
			}
		}
		}
	    	} catch (Exception e) {
        	System.out.println("*** EXception rised @ run()");
    	 	e.printStackTrace();
    	 	//load first
	    	try {
    			// When restarting after an error, the strings are reloaded first, since every
    			// screen draws text through Game.getString.
    			Game.loadStrings();
    			state = stateIntro;
    			introStage = 0;
		} catch (Exception ex) {
			System.out.println(" ***** load first stage resources exception *****");
	        	}
     	}
  }

  	/**
  	 * Static, so it stays set for the life of the class once the constructor has finished.
  	 */
  	public static boolean ready = false;
    	/**
    	 * Set by keyReleased and cleared by keyPressed; run clears player movement while it is set
    	 * during play.
    	 */
    	boolean keyIdle = false;
  	/**
  	 * Milliseconds slept after each play tick.
  	 */
  	private static short frameDelay = 5;

	/**
	 * Entries are string ids that keyPressed also uses as action codes. The options list adds
	 * entry 2 at the front for resuming.
	 */
	public final byte[] mainMenuItems = {3, 1, 6, 5, 4, 11, 7};
	public byte[] optionsMenuItems = {2, 3, 1, 6, 5, 4, 11, 7};
  	public byte[] toggleMenuItems = {12, 13, 16};
  	public byte[] currentMenu;
  	/**
  	 * 0 for the main list and 1 for the options list. savedMenuFlag copies it so the toggle
  	 * submenu can return to the right list.
  	 */
  	public byte menuFlag = 0;
  	private static int titleY = 45;
  	private static int textMargin = 5;
   	/**
   	 * Used as a line count, not pixels: text boxes show 5 lines, and 4 in the ending.
   	 */
   	private static byte lineSpacing = 5;
  	public byte savedMenuFlag = 0;
  	private static short menuTop = 45;
  	/**
  	 * Vertical pixel step between menu rows and between title and body text.
  	 */
  	private short lineHeight = 14;
  	/**
  	 * Halved to give the 2 rows shown on each side of the cursor in lists longer than 4 entries.
  	 */
  	private byte visibleItems = 5;
  	byte arrowPhase = 0;
  	public static byte optionCursor = 0;
    /**
     * Indexes into Game.alphabet for the five name slots. Being static, the last entered name is
     * kept as the start for the next entry.
     */
    public static byte[] nameChars = {1, 0, 0, 0, 0};
  	public byte menuCursor = 0;

  	/**
  	 * Per-object constants compared against state, each naming one branch of paint, run and
  	 * keyPressed.
  	 */
  	public byte stateGame = 0;
  	public byte stateIntro = 1;
  	public byte stateMenu = 2;
  	public byte statePause = 3;
  	public byte stateLoad = 4;
  	public byte stateScore = 5;
  	public byte stateMessage = 6;
  	public byte stateNames = 7;
  	public byte stateContinue = 8;
  	public byte stateGameOver = 9;
  	public byte stateEnding = 10;
  	public byte flashTimer = 0;
    	/**
    	 * Set by paint once a loading, pause or game-over screen has been drawn. It is cleared
    	 * before entering states whose work must wait for that screen.
    	 */
    	boolean loadDone = false;
   	public byte introStage = 0;
  	public byte state = 0;
    	public static byte newGameFlag = 0;
  	private boolean pauseShown;
  	private boolean dialogDone;

  	public static int screenWidth;
  	public static int viewHeight;
 	public static int viewX;
 	public static int viewY;
  	public static int viewRight;
  	public static int viewBottom;
 	public static int cameraOffsetLeftX;
  	public static int cameraOffsetX;
  	public static int cameraOffsetY;
  	public static int viewPadTop;
  	/**
  	 * 0 when idle, 1 to 25 while panning to a triggered enemy, and -1 while panning back to the
  	 * player. keyPressed ignores input while it is not 0.
  	 */
  	public byte autoScrollState = 0;
 	public static int focusX;
 	public static int focusY;
  	/**
  	 * Enemy kind taken from the flags of the kind 22 human that started the pan; those enemies
  	 * animate when the pan reaches step 15.
  	 */
  	int triggeredKind;
  	public static int prevViewX;
  	public static int prevViewY;
  	public static byte currentLevel = 1;
  	public static boolean levelComplete;
  	public static int canvasWidth;
  	public static int canvasHeight;
    	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
 	/**
 	 * textCursor is the start of the page being shown. textScroll is where the last drawn page
 	 * ended, and equals the text length once everything is shown.
 	 */
 	private static int textCursor;
 	private static int textScroll;
    	public static int idleFrames;
    	public static Player player;
    	/**
    	 * During play it is reset after every paint. In the ending it holds the kind 12 enemy that
    	 * run updates and measures distance to.
    	 */
    	public static Actor hoveredSprite;
    	public static Actor talkTarget;
  	/**
  	 * textShowing keeps the dialogue box open and stops play updates. In the ending, textDone must
  	 * be false for the box to open.
  	 */
  	private boolean textShowing = false;
  	private boolean textDone = false;
  	String textBuffer;
  	String statusText;
}
