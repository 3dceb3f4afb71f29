package com.belvatix.gamemaster5.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.model.Source.SourceType;
import com.belvatix.gamemaster5.model.Monster.Action;
import com.belvatix.gamemaster5.model.Monster.SaveBonus;
import com.belvatix.gamemaster5.model.Monster.SkillBonus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
	XmlDataLoader is used to parse an XML file with save data and create the objects contained in the file.
	These are kept in lists for other objects to use.
 */
public class XmlDataLoader {
	private static final String namespace = null;	//we don't use namespaces in our XML data

	/**
	 * These defaults stay in effect when the file lacks the matching top-level element.
	 */
	public Integer version = 10;
	public Integer uid = 1000;
	public Integer maxEncounters = 5;

	/**
	 * load() only appends to these lists, so loading twice into one loader keeps the earlier
	 * results.
	 */
	public ArrayList<Campaign> campaigns = new ArrayList<>();
	public ArrayList<Item> items = new ArrayList<>();
	public ArrayList<Monster> monsters = new ArrayList<>();
	public ArrayList<Spell> spells = new ArrayList<>();

	//This method loads all the objects and their contents from XML data stored in the passed-in
	//InputStream (normally representing an XML file, but could be a String or other type).
	public boolean load(InputStream input_stream_in) {
		try {
			Stack<Object> parents = new Stack<Object>();

			//set up the XML parser
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns the tag exactly as written, prefix
			// included, which the plain string comparisons below rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(input_stream_in, null);

			// Start parsing the XML data - get the first event, then
			//iterate over the stream looking for start and end tags, moving to the next event each pass
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				//if this is a start tag
				if (eventType == XmlPullParser.START_TAG) {
					//get the name for the tag we find
					String name = parser.getName();
					
					//This is a file with our objects in it; save the current object on the parent stack,
					//then continue parsing.
					if (name.equals("data")) {
						//the top-level instance is the XmlDataLoader itself
						parents.push(this);		//save on parent stack
						
					//We've found the start tag for an object we need to analyze. Based on the type
					//of start tag we find, we allocate an object to represent that start tag.
					} else if (name.equals("adventure")) {
						parents.push(new Adventure());
					} else if (name.equals("attack")) {
						parents.push(new Attack());
					} else if (name.equals("campaign")) {
						parents.push(new Campaign());
					} else if (name.equals("combatant")) {
						parents.push(new Combatant());
					} else if (name.equals("condit")) {
						parents.push(new Condition());
						
					//The XML data we're parsing uses the same <monster> tag when storing a Monster
					//object in three different situations; these are differentiable by the parent object
					//we're currently parsing. In the code below we check that parent; if it's a Combatant,
					//then we use its Monster instead of allocating a new one to parse into.
					} else if (name.equals("monster")) {
						Object obj = parents.peek();
						if (obj instanceof Combatant) {
							// A <monster> inside a <combatant> fills the creature object the
							// Combatant already holds rather than a new Monster. Its end tag then
							// assigns that same object back to combatant.creature.
							parents.push(((Combatant)obj).creature);
						} else if (obj instanceof Monster) {
							// A <monster> nested directly in a Monster pushes that Monster a
							// second time. The inner fields merge into the outer one, and the
							// inner end tag pops only the duplicate entry.
							parents.push(obj);
						} else {
							parents.push(new Monster());
						}
					} else if (name.equals("action") ||
							   name.equals("legendary") ||
							   name.equals("reaction") ||
							   name.equals("trait")) {
						parents.push(new Action());
					} else if (name.equals("encounter")) {
						parents.push(new Encounter());
					} else if (name.equals("imageData")) {
						parents.push(new Picture());
					} else if (name.equals("item")) {
						parents.push(new Item());
					} else if (name.equals("note")) {
						parents.push(new Note());
					} else if (name.equals("pc") || name.equals("npc")) {
						parents.push(new Monster());
					} else if (name.equals("savingThrow")) {
						parents.push(new SaveBonus());
					} else if (name.equals("skill")) {
						parents.push(new SkillBonus());
					} else if (name.equals("spell")) {
						parents.push(new Spell());
					} else {
						//Nothing special for this tag, so we don't allocate / parse an object.
						//This block handles simple <element>data</element> tags. We use the top
						//element on the parents stack to decide what to do with them.
						if (!parents.empty()) {
							Object obj = parents.peek();
							if (obj instanceof XmlDataLoader) {
								//For the top-level XmlDataLoader object, parsing applies to global data.
								if (name.equals("version")) {
									version = readInt(parser);
									// Each field reader consumes through the element's own
									// END_TAG, so the loop's next() never sees that end tag.
									// Continuing here skips the push below, which would otherwise
									// leave the stack one entry too deep.
									continue;
								} else if (name.equals("uid")) {
									uid = readInt(parser);
									continue;
								} else if (name.equals("maxEncounters")) {
									maxEncounters = readInt(parser);
									continue;
								}
							} else if (obj instanceof Adventure) {
								Adventure adv = (Adventure)obj;
								if (name.equals("name")) {
									adv.name = readText(parser);
									continue;
								} else if (name.equals("uid")) {
									adv.uid = readInt(parser);
									continue;
								}
							} else if (obj instanceof Attack) {
								Attack atk = (Attack)obj;
								if (name.equals("name")) {
									atk.name = readText(parser);
									continue;
								} else if (name.equals("atk") || name.equals("attackBonus")) {
									atk.bonus = readInt(parser);
									continue;
								} else if (name.equals("dmg") || name.equals("damage")) {
									atk.damage = readText(parser);
									continue;
								}
							} else if (obj instanceof Campaign) {
								Campaign campaign = (Campaign)obj;
								if (name.equals("version")) {
									campaign.version = readInt(parser);
									continue;
								} else if (name.equals("uid")) {
									campaign.uid = readInt(parser);
									continue;
								} else if (name.equals("name")) {
									campaign.name = readText(parser);
									continue;
								}
							} else if (obj instanceof Condition) {
								Condition condit = (Condition)obj;
								if (name.equals("type")) {
									condit.type = Condition.ConditionType.fromIndex(readInt(parser));
									continue;
								} else if (name.equals("age")) {
									condit.age = readInt(parser);
									continue;
								} else if (name.equals("icon")) {
									condit.icon = readInt(parser);
									continue;
								} else if (name.equals("value")) {
									condit.value = readInt(parser);
									continue;
								}
							} else if (obj instanceof Encounter) {
								Encounter encounter = (Encounter)obj;
								if (name.equals("name")) {
									encounter.name = readText(parser);
									continue;
								} else if (name.equals("uid")) {
									encounter.uid = readInt(parser);
									continue;
								} else if (name.equals("archived")) {
									encounter.archived = (readInt(parser) != 0);
									continue;
								} else if (name.equals("current")) {
									encounter.currentIndex = readInt(parser);
									continue;
								} else if (name.equals("round")) {
									encounter.round = readInt(parser);
									continue;
								} else if (name.equals("state")) {
									encounter.state = Encounter.EncounterState.fromIndex(readInt(parser));
									continue;
								}
							} else if (obj instanceof Picture) {
								Picture pic = (Picture)obj;
								if (name.equals("uid") || name.equals("uniqueID")) {
									pic.imageId = readInt(parser);
									continue;
								} else if (name.equals("encoded")) {
									pic.bitmap = Picture.decodeFromBase64(readText(parser));
									continue;
								}
							} else if (obj instanceof Item) {
								Item item = (Item)obj;
								if (name.equals("name")) {
									item.name = readText(parser);
									continue;
								} else if (name.equals("detail")) {
									item.detail = readText(parser);
									continue;
								} else if (name.equals("text")) {
									item.description = readText(parser);
									continue;
								} else if (name.equals("type")) {
									// values()[index] has no bounds check. An index outside the
									// enum throws, the exception escapes to the outer catch, and
									// the whole load returns false. readInt gives 0 for empty or
									// unparseable text, which selects the first constant.
									item.type = Item.ItemType.values()[readInt(parser)];
									continue;
								} else if (name.equals("slot")) {
									item.slot = Item.EquipSlot.values()[readInt(parser)];
									continue;
								} else if (name.equals("quantity")) {
									item.quantity = readInt(parser);
									continue;
								} else if (name.equals("value")) {
									item.value = readFloat(parser);
									continue;
								} else if (name.equals("weight")) {
									item.weight = readFloat(parser);
									continue;
								} else if (name.equals("magic")) {
									item.magical = (readInt(parser) != 0);
									continue;
								} else if (name.equals("damage1H")) {
									item.oneHandDamage = readText(parser);
									continue;
								} else if (name.equals("damage2H")) {
									item.twoHandDamage = readText(parser);
									continue;
								} else if (name.equals("damageType")) {
									item.damageType = Attack.DamageType.values()[readInt(parser)];
									continue;
								} else if (name.equals("weaponProperty")) {
									item.weaponProperties = readInt(parser);
									continue;
								} else if (name.equals("weaponRange")) {
									item.range = readInt(parser);
									continue;
								} else if (name.equals("weaponLongRange")) {
									item.longRange = readInt(parser);
									continue;
								} else if (name.equals("ac")) {
									item.armorClass = readInt(parser);
									continue;
								} else if (name.equals("strength")) {
									item.strength = readInt(parser);
									continue;
								} else if (name.equals("stealth")) {
									item.stealth = (readInt(parser) != 0);
									continue;
								} else if (name.equals("source")) {
									item.source = SourceType.fromOrdinal(readInt(parser));
									continue;
								} else if (name.equals("marked")) {
									item.bookmarked = (readInt(parser) != 0);
									continue;
								}
							} else if (obj instanceof Note) {
								Note note = (Note)obj;
								if (name.equals("name") || name.equals("title")) {
									note.name = readText(parser);
									continue;
								} else if (name.equals("text")) {
									note.text = readText(parser);
									continue;
								} else if (name.equals("expanded")) {
									note.expanded = (readInt(parser) != 0);
									continue;
								} else if (name.equals("archived")) {
									note.archived = (readInt(parser) != 0);
									continue;
								}
							} else if (obj instanceof Monster ||
							           obj instanceof Combatant) {
								Monster monster;
								boolean handled = true;
								// Only "initiative" and "hidden" belong to the Combatant itself;
								// every other simple field under a <combatant> is written to its
								// creature. "init" below sets the Monster's own initiative, which
								// is separate from the Combatant's.
								if (obj instanceof Combatant) {
									Combatant combatant = (Combatant)obj;
									monster = combatant.creature;
									if (name.equals("initiative")) {
										combatant.initiative = readInt(parser);
									} else if (name.equals("hidden")) {
										combatant.hidden = (readInt(parser) != 0);
									} else handled = false;
								} else {
									handled = false;
									monster = (Monster)obj;
								}
								
								if (!handled) {
									if (name.equals("uid") || name.equals("uniqueID")) {
										monster.uniqueId = readInt(parser);
										continue;
									} else if (name.equals("label")) {
										monster.label = readText(parser);
										continue;
									} else if (name.equals("enemy")) {
										monster.enemy = (readInt(parser) != 0);
										continue;
									} else if (name.equals("name")) {
										monster.name = readText(parser);
										continue;
									} else if (name.equals("size")) {
										monster.size = Monster.Size.fromIndex(readInt(parser));
										continue;
									} else if (name.equals("type")) {
										// Repeated <type> elements accumulate, joined by newlines,
										// instead of replacing each other; readAppendedText needs
										// the current field to be non-null.
										monster.type = readAppendedText(parser, monster.type);
										continue;
									} else if (name.equals("alignment")) {
										monster.alignment = readAppendedText(parser, monster.alignment);
										continue;
									} else if (name.equals("abilities")) {		//single list of scores
										ArrayList<Integer> abilities = readIntList(parser);

										//populate the Monster's ability scores
										int count = abilities.size();
										// Scores beyond Ability.count() are dropped. With fewer
										// values, the remaining scores keep their prior values;
										// "10,14,12" sets only indices 0 to 2.
										if (count > Monster.Ability.count()) count = Monster.Ability.count();
										for (int i = 0; i < count; i++) {
											monster.abilityScores[i] = abilities.get(i);
										}
										continue;
									} else if (name.equals("abilitySTR")) {		//Strength
										monster.abilityScores[Monster.Ability.STRENGTH.ordinal()] = readInt(parser);
										continue;
									} else if (name.equals("abilityDEX")) {		//Dexterity
										monster.abilityScores[Monster.Ability.DEXTERITY.ordinal()] = readInt(parser);
										continue;
									} else if (name.equals("abilityCON")) {		//Constitution
										monster.abilityScores[Monster.Ability.CONSTITUTION.ordinal()] = readInt(parser);
										continue;
									} else if (name.equals("abilityINT")) {		//Intelligence
										monster.abilityScores[Monster.Ability.INTELLIGENCE.ordinal()] = readInt(parser);
										continue;
									} else if (name.equals("abilityWIS")) {		//Wisdom
										monster.abilityScores[Monster.Ability.WISDOM.ordinal()] = readInt(parser);
										continue;
									} else if (name.equals("abilityCHA")) {		//Charisma
										monster.abilityScores[Monster.Ability.CHARISMA.ordinal()] = readInt(parser);
										continue;
									} else if (name.equals("hpMax")) {
										monster.hpMax = readInt(parser);
										continue;
									} else if (name.equals("hpCurrent")) {
										monster.hpCurrent = readInt(parser);
										continue;
									} else if (name.equals("hpTemp")) {
										monster.hpTemp = readInt(parser);
										continue;
									} else if (name.equals("hd")) {
										monster.hitDice = readText(parser);
										continue;
									} else if (name.equals("ac")) {
										monster.armorClass = readInt(parser);
										continue;
									} else if (name.equals("armor")) {
										monster.armor = readAppendedText(parser, monster.armor);
										continue;
									} else if (name.equals("speed")) {
										monster.speed = readAppendedText(parser, monster.speed);
										continue;
									} else if (name.equals("init")) {
										monster.initiative = readInt(parser);
										continue;
									} else if (name.equals("vulnerable")) {
										monster.vulnerable = readAppendedText(parser, monster.vulnerable);
										continue;
									} else if (name.equals("resist")) {
										monster.resist = readAppendedText(parser, monster.resist);
										continue;
									} else if (name.equals("immune")) {
										monster.immune = readAppendedText(parser, monster.immune);
										continue;
									} else if (name.equals("conditionImmune")) {
										monster.conditionImmune = readAppendedText(parser, monster.conditionImmune);
										continue;
									} else if (name.equals("senses")) {
										monster.senses = readAppendedText(parser, monster.senses);
										continue;
									} else if (name.equals("passive")) {
										monster.passivePerception = readInt(parser);
										continue;
									} else if (name.equals("languages")) {
										monster.languages = readAppendedText(parser, monster.languages);
										continue;
									} else if (name.equals("cr")) {
										monster.challengeRating = readInt(parser);
										continue;
									} else if (name.equals("environment")) {
										monster.environment = readInt(parser);
										continue;
									} else if (name.equals("text")) {
										monster.description = readAppendedText(parser, monster.description);
										continue;
									} else if (name.equals("source")) {
										monster.source = SourceType.fromOrdinal(readInt(parser));
										continue;
									} else if (name.equals("slots")) {
										ArrayList<Integer> slots = readIntValues(parser);

										//set up the Monster's spell slots
										int count = slots.size();
										// At most 10 slot counts are stored, so spellSlots must
										// hold at least 10 entries. "4,3,2" fills indices 0 to 2
										// and leaves the rest untouched.
										if (count > 10) count = 10;
										for (int i = 0; i < count; i++) {
											monster.spellSlots[i] = slots.get(i);
										}
										continue;
									} else if (name.equals("slotsCurrent")) {
										ArrayList<Integer> slotsCurr = readIntValues(parser);

										//set up the Monster's current spell slots
										int count = slotsCurr.size();
										// Same clamp as above, applied to spellSlotsCurrent.
										if (count > 10) count = 10;
										for (int i = 0; i < count; i++) {
											monster.spellSlotsCurrent[i] = slotsCurr.get(i);
										}
										continue;
									} else if (name.equals("marked")) {
										monster.bookmarked = (readInt(parser) != 0);
										continue;
									}
								} else {
									continue;	//a Combatant field was read
								}
							} else if (obj instanceof Action) {
								Action action = (Action)obj;
								if (name.equals("name")) {
									action.name = readText(parser);
									continue;
								} else if (name.equals("text")) {
									action.text = readText(parser);
									continue;
								} else if (name.equals("charges")) {
									action.charges = readInt(parser);
									continue;
								} else if (name.equals("chargesCurrent")) {
									action.chargesCurrent = readInt(parser);
									continue;
								} else if (name.equals("recharge")) {
									action.recharge = Monster.RechargeType.fromIndex(readInt(parser));
									continue;
								}
							} else if (obj instanceof SaveBonus) {
								SaveBonus save = (SaveBonus)obj;
								if (name.equals("ability")) {
									save.ability = Monster.Ability.fromIndex(readInt(parser));
									continue;
								} else if (name.equals("modifier")) {
									save.modifier = readInt(parser);
									continue;
								}
							} else if (obj instanceof SkillBonus) {
								SkillBonus skill = (SkillBonus)obj;
								if (name.equals("id")) {
									skill.skill = Monster.Skill.fromIndex(readInt(parser));
									continue;
								} else if (name.equals("modifier")) {
									skill.modifier = readInt(parser);
									continue;
								}
							} else if (obj instanceof Spell) {
								Spell spell = (Spell)obj;
								if (name.equals("name")) {
									// The spell name is also appended, so two <name> elements
									// produce a two-line name.
									spell.name = readAppendedText(parser, spell.name);
									continue;
								} else if (name.equals("school")) {
									spell.school = Spell.SpellSchool.fromOrdinal(readInt(parser));
									continue;
								} else if (name.equals("ritual")) {
									spell.ritual = (readInt(parser) != 0);
									continue;
								} else if (name.equals("level")) {
									spell.level = readInt(parser);
									continue;
								} else if (name.equals("time")) {
									spell.castingTime = readAppendedText(parser, spell.castingTime);
									continue;
								} else if (name.equals("range")) {
									spell.range = readAppendedText(parser, spell.range);
									continue;
								} else if (name.equals("components")) {
									spell.parseComponents(readText(parser));
									continue;
								} else if (name.equals("v")) {
									spell.hasVerbal = (readInt(parser) != 0);
									continue;
								} else if (name.equals("s")) {
									spell.hasSomatic = (readInt(parser) != 0);
									continue;
								} else if (name.equals("m")) {
									spell.hasMaterial = (readInt(parser) != 0);
									continue;
								} else if (name.equals("materials")) {
									spell.materials = readAppendedText(parser, spell.materials);
									continue;
								} else if (name.equals("duration")) {
									spell.duration = readAppendedText(parser, spell.duration);
									continue;
								} else if (name.equals("text")) {
									spell.text = readAppendedText(parser, spell.text);
									continue;
								} else if (name.equals("roll")) {
									spell.rolls.add(readText(parser));
									continue;
								} else if (name.equals("sclass")) {
									spell.classList.add(readText(parser));
									continue;
								} else if (name.equals("source")) {
									spell.source = SourceType.fromOrdinal(readInt(parser));
									continue;
								} else if (name.equals("marked")) {
									spell.bookmarked = (readInt(parser) != 0);
									continue;
								}
							}
						}
						
						//Any other tag's name is pushed on the stack, so that its end tag
						//pops it off again.
						parents.add(name);
					}
				//If this is a closing tag, it's the end of an Adventure, Encounter, ImageData, or
				//other object, or the end of an element whose name we put on the stack. For
				//objects we save the object on the appropriate list and then we're done.
				} else if (eventType == XmlPullParser.END_TAG) {
					//we only do anything here if the parents stack isn't empty
					if (!parents.empty()) {
						//pop the obj off the stack and get the tag name
						Object obj = parents.pop();
						String name = parser.getName();
						
						//this is an Adventure tag and the object we popped is an Adventure object.
						//if there's anything else on the stack, that should be a Campaign to which
						//the Adventure should be added.
						ArrayList<?> list = null;
						// Each branch checks the tag name as well as the type. A popped name
						// string matches none of them, so the end tag of a plain wrapper only
						// restores the stack.
						if (obj instanceof Adventure && name.equals("adventure")) {
							Adventure adventure = (Adventure)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Campaign) {
									Campaign campaign = (Campaign)obj;
									adventure.base = campaign;	//we consider this the Adventure's parent Campaign
									list = campaign.adventures;
								}
							}
							obj = adventure;	//replace the object with the one we popped
							
						//this is an Attack tag and the object we popped is an Attack object.
						//if there's anything else on the stack, that should be an Action to which
						//the Attack should be added.
						} else if (obj instanceof Attack && name.equals("attack")) {
							Attack atk = (Attack)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Action) {
									Action action = (Action)obj;
									// action.owner is assigned only when the enclosing Monster's
									// end tag runs, which comes after this. That step resets
									// creature on every attack of its actions, so for attacks
									// inside a Monster the value copied here is overwritten.
									atk.creature = action.owner;
									list = action.attacks;
								}
							}
							obj = atk;	//replace the object with the one we popped
							
						//this is a Campaign tag and the object we popped is an Campaign object.
						//Campaigns always go on the loader's campaign list.
						} else if (obj instanceof Campaign && name.equals("campaign")) {
							Campaign campaign = (Campaign)obj;
							// This runs at the Campaign's end tag, so every adventure, encounter
							// and combatant inside it has already been attached.
							campaign.linkAdventures();
							campaign.relinkCombatants();
							list = campaigns;
							obj = campaign;	//replace the object with the one we popped
							
						//this is a Combatant tag and the object we popped is a Combatant object.
						//if there's anything else on the stack, that should be an Encounter to which
						//the Combatant should be added.
						} else if (obj instanceof Combatant && name.equals("combatant")) {
							Combatant combat = (Combatant)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Encounter) {
									list = ((Encounter)obj).combatants;
								}
							}
							obj = combat;	//replace the object with the one we popped
							
						//this is a Condition tag and the object we popped is a Condition object.
						//if there's anything else on the stack, that should be a Combatant to which
						//the Condition should be added.
						} else if (obj instanceof Condition && name.equals("condit")) {
							Condition condit = (Condition)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Combatant) {
									list = ((Combatant)obj).conditions;
								}
							}
							obj = condit;	//replace the object with the one we popped
							
						//this is an Encounter tag and the object we popped is an Encounter object.
						//if there's anything else on the stack, that should be an Adventure or Campaign
						//to which the Encounter should be added.
						} else if (obj instanceof Encounter && name.equals("encounter")) {
							Encounter encounter = (Encounter)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Adventure) {
									Adventure adventure = (Adventure)obj;
									encounter.parent = adventure;
									list = adventure.encounters;
								} else if (obj instanceof Campaign) {
									Campaign campaign = (Campaign)obj;
									encounter.parent = campaign;
									list = campaign.encounters;
								}
							}
							obj = encounter;	//replace the object with the one we popped
							
						//this is a Picture tag and the object we popped is the Picture
						//make sure we clear the Bitmap since we removed the object
						} else if (obj instanceof Picture && name.equals("imageData")) {
							Picture pic = (Picture)obj;
							
								//if the Picture has a reference, save its details on the reference
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Adventure) {
									Adventure adventure = (Adventure)obj;
									adventure.header = pic;
								} else if (obj instanceof Campaign) {
									Campaign campaign = (Campaign)obj;
									campaign.portrait = pic;
								} else if (obj instanceof Monster) {
									Monster monster = (Monster)obj;
									monster.portrait = pic;
								} else if (obj instanceof Item) {
									Item item = (Item)obj;
									item.image = pic;
								} else if (obj instanceof Note) {
									Note note = (Note)obj;
									note.pictures.add(pic);
								}

								//Encode the bitmap to a PNG and save it to an internal app file. Then
								//delete it from memory and reset its flag.
								if ((pic.bitmap != null) && pic.imageId != 0) {
									try {
										//save the bitmap to internal storage
										String filename = "saveImage" + pic.imageId.toString() + ".png";
										FileOutputStream os = AppManager.getInstance().getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
										pic.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
										os.close();
										
										//delete the bitmap in memory to reclaim the space
										pic.recycle();
										pic.cacheable = false;
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							//we don't save the Picture itself in a list
							
						//this is an Item tag and the object we popped is an Item object.
						//if there's anything else on the stack, that should be an Adventure, Campaign,
						//Encounter, or the loader itself to which the Item should be added.
						} else if (obj instanceof Item && name.equals("item")) {
							Item item = (Item)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Adventure) {
									Adventure adventure = (Adventure)obj;
									list = adventure.items;
								} else if (obj instanceof Campaign) {
									Campaign campaign = (Campaign)obj;
									list = campaign.items;
								} else if (obj instanceof Encounter) {
									Encounter encounter = (Encounter)obj;
									list = encounter.treasure;
								} else if (obj instanceof XmlDataLoader) {
									XmlDataLoader loader = (XmlDataLoader)obj;
									list = loader.items;		//master list
								}
							}
							obj = item;	//replace the object with the one we popped
							
						//this is a Monster tag and the object we popped is a Monster object.
						//if there's anything else on the stack, that should be an Adventure,
						//Campaign, Combatant, or the loader itself to which the Monster belongs.
						} else if (obj instanceof Monster &&
						           (name.equals("monster") || name.equals("pc") || name.equals("npc"))) {
							Monster monster = (Monster)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								ArrayList<Monster> monList = null;
								if (obj instanceof Adventure) {
									Adventure adventure = (Adventure)obj;
									// Monsters stored under an Adventure or Campaign are marked as
									// allies; master-list and Combatant monsters keep their
									// current ally value.
									monster.ally = true;
									monList = adventure.npcs;
								} else if (obj instanceof Campaign) {
									Campaign campaign = (Campaign)obj;
									monster.ally = true;
										//use list to track if this is a PC or NPC for campaigns
									monList = (monster.nameOnly = name.equals("pc")) ? campaign.playerCharacters : campaign.npcs;
								} else if (obj instanceof Combatant) {
									Combatant combatant = (Combatant)obj;
									combatant.creature = monster;
								} else if (obj instanceof XmlDataLoader) {
									XmlDataLoader loader = (XmlDataLoader)obj;
									monList = loader.monsters;		//master monster list
								}
								
								if (monList != null) monList.add(monster);

								//set owner and creature for this monster's actions and attacks.
								for (Action action : monster.allActions()) {
									action.owner = monster;
									for (Attack attack : action.attacks) {
										attack.creature = monster;
									}
								}
							}
							obj = monster;	//replace the object with the one we popped
							
						//this is an Action tag and the object we popped is an Action object.
						//if there's anything else on the stack, that should be a Monster to which
						//the Action should be added.
						} else if (obj instanceof Action && 
						           (name.equals("action") || 
						            name.equals("legendary") || 
						            name.equals("reaction") || 
						            name.equals("trait"))) {
							Action action = (Action)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Monster) {
									Monster monster = (Monster)obj;
									if (name.equals("action")) {
										list = monster.actions;
									} else if (name.equals("legendary")) {
										list = monster.legendaryActions;
									} else if (name.equals("reaction")) {
										list = monster.reactions;
									} else  {
										list = monster.traits;
									}
								}
							}
							obj = action;	//replace the object with the one we popped
							
						//this is a SaveBonus tag and the object we popped is a SaveBonus object.
						//if there's anything else on the stack, that should be a Monster to which
						//the SaveBonus should be added.
						} else if (obj instanceof SaveBonus && name.equals("savingThrow")) {
							SaveBonus save = (SaveBonus)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Monster) {
									list = ((Monster)obj).savingThrows;
								}
							}
							obj = save;	//replace the object with the one we popped
							
						//this is a SkillBonus tag and the object we popped is a SkillBonus object.
						//if there's anything else on the stack, that should be a Monster to which
						//the SkillBonus should be added.
						} else if (obj instanceof SkillBonus && name.equals("skill")) {
							SkillBonus skill = (SkillBonus)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Monster) {
									list = ((Monster)obj).skills;
								}
							}
							obj = skill;	//replace the object with the one we popped
							
						//this is a Note tag and the object we popped is a Note object.
						//if there's anything else on the stack, that should be a Adventure, Campaign,
						//or Encounter to which the Note should be added.
						} else if (obj instanceof Note && name.equals("note")) {
							Note note = (Note)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof Adventure) {
									Adventure adventure = (Adventure)obj;
									list = adventure.notes;
								} else if (obj instanceof Campaign) {
									Campaign campaign = (Campaign)obj;
									list = campaign.notes;
								} else if (obj instanceof Encounter) {
									Encounter encounter = (Encounter)obj;
									list = encounter.notes;
								}
							}
							obj = note;		//replace the object with the one we popped
							
						//this is a Spell tag and the object we popped is a Spell object.
						//if there's anything else on the stack, that should be the loader itself
						//or a Monster to which the Spell should be added.
						} else if (obj instanceof Spell && name.equals("spell")) {
							Spell spell = (Spell)obj;
							if (parents.size() > 0) {
								obj = parents.peek();
								if (obj instanceof XmlDataLoader) {
									XmlDataLoader loader = (XmlDataLoader)obj;
									list = loader.spells;
								} else if (obj instanceof Monster) {
									Monster monster = (Monster)obj;
									list = monster.spells;
								}
							}
							obj = spell;		//replace the object with the one we popped
						}
						
						//if a list was set, then add the object we're processing to it.
						if (list != null) {
							((ArrayList<Object>)list).add(obj);
						}
						
					}
				}
			}
			
			//close the stream for input XML data that we finished parsing
			input_stream_in.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				input_stream_in.close();
			} catch (IOException closing) {
				closing.printStackTrace();
			}
			// Objects attached before the failure stay in the lists and in their parents, so a
			// false return can leave partial data.
			return false;
		}

		// Reached only when parsing finished without an exception.
		Log.d("Log", campaigns.size() + " campaign(s) loaded");

		return true;
	}

	/**
	 * This utility method returns an int value for an XML "integer" element.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the int.
	 * @return			The int value in the element.
	 */
	private Integer readInt(XmlPullParser parser) {
		Integer val = 0;
		
		try {
			//read in the string text, then convert it using the Integer class.
			String text = readText(parser);
			// Empty text and unparseable text both yield 0. Parse and read errors are printed, not
			// thrown, so the caller can't tell a stored 0 from a bad value.
			if (text.length() > 0) val = Integer.valueOf(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * This utility method returns a float value for an XML "number" element.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the float.
	 * @return			The float value in the element.
	 */
	private Float readFloat(XmlPullParser parser) {
		Float val = 0.0f;
		try {
			//read in the string text, then convert it using the Float class.
			String text = readText(parser);
			// As in readInt, empty or unparseable text yields 0.0.
			if (text.length() > 0) val = Float.valueOf(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * This utility method returns a list of int values for an XML element containing a comma-delimited
	 * list of numbers.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the list.
	 * @return			The list of Integers in the element.
	 */
	private ArrayList<Integer> readIntList(XmlPullParser parser) {
		ArrayList<Integer> list = new ArrayList<>();

		try {
			//read in the string text, then parse out the comma-separated list of ints
			List<String> sl = readStringList(parser);
			for (String s : sl) {
				// A non-numeric token throws and ends the loop, keeping the values before it. For
				// example, "3, 2,x,1" gives [3, 2]. trim() lets spaces around commas through.
				list.add(Integer.valueOf(s.trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * This utility method returns a list of int values for an XML element containing a comma-delimited
	 * list of numbers.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the list.
	 * @return			The list of Integers in the element.
	 */
	private ArrayList<Integer> readIntValues(XmlPullParser parser) {
		// Same parsing and failure behaviour as readIntList.
		ArrayList<Integer> list = new ArrayList<>();

		try {
			//read in the individual ints for this list
			List<String> sl = readStringList(parser);
			for (String s : sl) {
				list.add(Integer.valueOf(s.trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * This utility method returns a list of String values for an XML element containing a comma-
	 * delimited list of strings.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the list.
	 * @return			The list of Strings in the element.
	 */
	private ArrayList<String> readStringList(XmlPullParser parser) {
		ArrayList<String> list = new ArrayList<>();

		try {
			//get the text for this element
			String text = readText(parser);
			if (text.length() > 0) {
				//The values should be stored as comma-delimited strings. So we use a StringTokenizer to
				//split up the values using commas as delimiters, skipping empty ones.
				StringTokenizer tk = new StringTokenizer(text, ",");
				while (tk.hasMoreTokens()) {
					String s = tk.nextToken();
					if (s.length() > 0) {
						list.add(s);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
}

	/**
	 * This utility method returns the String from the current tag in the XML file. The first
	 * encountered element is returned, without additional parsing.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the data field we're parsing.
	 * @return			The String containing the field data.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		
		// make sure we're at a START_TAG
	    String tag = parser.getName();
	    // A null namespace makes require skip the namespace comparison, so only the event type and
	    // the name are checked.
	    parser.require(XmlPullParser.START_TAG, namespace, tag);
	    // An empty element such as <name/> goes straight to END_TAG and yields "". An element
	    // holding child tags fails the require below and throws. Callers of readText let that
	    // abort load(), while readInt, readFloat and the list readers swallow it and return their
	    // defaults.
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        // nextTag skips whitespace after the text and throws if anything other than a tag
	        // follows, such as mixed content.
	        parser.nextTag();
	    }
	    parser.require(XmlPullParser.END_TAG, namespace, tag);
		
	    return result;
	}

	/**
	 * This utility method returns the current String value from the passed-in String plus the
	 * string retrieved from this tag. This is used for fields that may have multiple occurrences
	 * within a single object, to create a new-line-concatenated string of values.
	 * 
	 * @param parser	The current Parser, which should be on the start tag for the data field we're parsing.
	 * @return			The String containing the concatenated data.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private String readAppendedText(XmlPullParser parser, String currentText) throws IOException, XmlPullParserException {
		StringBuilder builder = new StringBuilder(currentText);
		// The separator goes only between values. Starting from "", reading "walk 30" gives "walk
		// 30", and a further "fly 60" gives "walk 30\nfly 60". currentText must not be null, since
		// the StringBuilder constructor throws on null.
		if (!currentText.isEmpty()) builder.append("\n");
		builder.append(readText(parser));
		return builder.toString();
	}

}
