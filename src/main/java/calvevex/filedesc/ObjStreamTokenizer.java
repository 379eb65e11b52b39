package calvevex.filedesc;

import com.sun.j3d.loaders.ParsingErrorException;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

final class ObjStreamTokenizer extends StreamTokenizer {
    /**
     * Advances one token. A backslash followed by a line end is a continuation: both are consumed
     * and reading goes on. IO errors are rethrown with the line number.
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
                    // After a backslash that does not end a line, the following token becomes
                    // current and the backslash is dropped.
                    if (token != 10) {
                        done = true;
                    }
                }

                if (done) {
                    return;
                }
            }
        } catch (IOException e) {
            ParsingErrorException error = new ParsingErrorException(new StringBuilder("IO error on line ").append(this.lineno()).append(": ").append(e.getMessage()).toString());
            throw error;
        }
    }

    final void skipLine() throws ParsingErrorException {
        while(this.ttype != 10 && this.ttype != -1) {
            this.skipToken();
        }

    }

    final void readNumber() throws ParsingErrorException {
        try {
            this.skipToken();
            // resetSyntax turns off built-in number parsing, so numbers arrive as words (-3) and
            // go through Double.valueOf, which also accepts exponents.
            if (this.ttype != -3) {
                throw new ParsingErrorException(new StringBuilder("Expected number on line ").append(this.lineno()).toString());
            }

            this.nval = Double.valueOf(this.sval);
        } catch (NumberFormatException e) {
            ParsingErrorException error = new ParsingErrorException(new StringBuilder("Bad number on line ").append(this.lineno()).append(": ").append(e.getMessage()).toString());
            throw error;
        }

    }

    /**
     * Printable ASCII forms words. '#', '/' and backslash are then made ordinary so each comes as
     * a single token, which splits face entries like 1/2/3. Line ends stay significant for
     * skipLine.
     */
    ObjStreamTokenizer(Reader reader) {
        super(reader);
        this.resetSyntax();
        this.eolIsSignificant(true);
        this.lowerCaseMode(true);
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
