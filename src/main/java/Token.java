/**
 * Marker type for the package-level SpriteUnit constructor.
 */
final class Token {

}
