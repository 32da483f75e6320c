/**
 * The game's loaded sprite sheets, indexed by sprite id.
 */
class GameWorld {
    /**
     * Both arrays stay null until something assigns them.
     */
    static SpriteSheet[] spriteSheets;
    static SpriteSheet[] spriteSheetsAlt;
}
