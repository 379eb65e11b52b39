/*
 * Tokenizes OBJ text on top of StreamTokenizer with a custom syntax: line ends become tokens,
 * words are lowercased, and '#', '/' and '\' come back as single-character tokens. skipToken
 * advances one token and joins backslash-continued lines; skipLine and readNumber build on it and
 * report problems as Java 3D ParsingErrorExceptions that carry the line number.
 */
package calvevex.filedesc;

import com.sun.j3d.loaders.ParsingErrorException;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

final class ObjStreamTokenizer extends StreamTokenizer {
    /**
     * When a backslash is followed by anything other than a line end, that next token becomes
     * current and the backslash is dropped.
     */
    final void skipToken() throws ParsingErrorException {
        boolean done = false;

        try {
            // a backslash followed by a line end continues the line
            while(true) {
                int token = this.nextToken();
                if (token != 92) {
                    done = true;
                } else {
                    this.nextToken();
                    token = this.ttype;
                    if (token != TT_EOL) {
                        done = true;
                    }
                }

                if (done) {
                    return;
                }
            }
        } catch (IOException e) {
            throw new ParsingErrorException("IO error on line " + this.lineno() + ": " + e.getMessage());
        }
    }

    /**
     * Starts from the current token, so nothing is consumed if it is already a line end or end of
     * file.
     */
    final void skipLine() throws ParsingErrorException {
        while(this.ttype != TT_EOL && this.ttype != TT_EOF) {
            this.skipToken();
        }

    }

    final void readNumber() throws ParsingErrorException {
        try {
            this.skipToken();
            // resetSyntax turns off built-in number parsing, so numbers arrive as words (TT_WORD) and
            // go through Double.valueOf, which also accepts exponents.
            if (this.ttype != TT_WORD) {
                throw new ParsingErrorException("Expected number on line " + this.lineno());
            }

            this.nval = Double.valueOf(this.sval);
        } catch (NumberFormatException e) {
            throw new ParsingErrorException("Bad number on line " + this.lineno() + ": " + e.getMessage());
        }

    }

    ObjStreamTokenizer(Reader reader) {
        super(reader);
        this.resetSyntax();
        this.eolIsSignificant(true);
        this.lowerCaseMode(true);
        // After resetSyntax, printable ASCII 33 to 126 becomes word characters and '!' is then
        // made a comment start. The ordinaryChar calls below carve '#', '/' and '\' back out, so
        // "1/2/3" splits into numbers and slashes.
        this.wordChars(33, 126);
        this.commentChar(33);
        this.whitespaceChars(32, 32);
        this.whitespaceChars(10, 10);
        this.whitespaceChars(13, 13);
        this.whitespaceChars(9, 9);
        this.ordinaryChar(35);
        this.ordinaryChar(47);
        this.ordinaryChar(92);
    }
}
