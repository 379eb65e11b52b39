/*
 * Runs one command-line command and maps its outcome to an exit status: 2 with the usage text when
 * the arguments fit no command, and 1 with the message for IOException or ParsingErrorException.
 * run picks the command by name and argument count. obj-to-2km needs no package; every other
 * command first opens args[1] as an N2kPackageFile and then hands it to the matching reader,
 * writer, importer or copier. list prints each data file's parts and each model's counts.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import com.sun.j3d.loaders.ParsingErrorException;

import calvevex.util.ByteFileReader;

/** The start: opens the files and hands them to the tool's readers and writers. */
public final class Main {
	static final String USAGE = "usage: java -jar calvevex.jar COMMAND ARGS\n"
			+ "  list FILE\n"
			+ "  decompress FILE OUT\n"
			+ "  export-obj FILE OUT.obj\n"
			+ "  export-2km FILE OUT.2km\n"
			+ "  import-2km FILE IN.2km [positions]\n"
			+ "  copy-model FILE MODEL FROM_FILE FROM_MODEL\n"
			+ "  obj-to-2km IN.obj OUT.2km";

	private Main() {
	}

	public static void main(String[] args) {
		try {
			if (!run(args)) {
				System.err.println(USAGE);
				System.exit(2);
			}
		} catch (IOException | ParsingErrorException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/** Runs one command; false when the arguments fit none. */
	static boolean run(String... args) throws IOException {
		// With no arguments the command is empty, matches nothing, and run returns false.
		String command = args.length > 0 ? args[0] : "";
		int n = args.length;
		if (command.equals("obj-to-2km") && n == 3) {
			new ObjModelReader().readObjModel(new File(args[1]), new File(args[2]));
			return true;
		}
		// This check comes before the package is opened, so a command with no file prints the
		// usage text instead of failing on a missing path.
		if (n < 2) {
			return false;
		}
		// The package is opened before the command is matched, so an unknown command on an
		// unreadable file reports the IOException rather than the usage text.
		N2kPackageFile pkg = new N2kPackageFile(new File(args[1]));
		if (command.equals("list") && n == 2) {
			list(pkg);
		} else if (command.equals("decompress") && n == 3) {
			ByteFileReader in = new ByteFileReader(pkg.file, "r");
			ByteFileReader out = new ByteFileReader(new File(args[2]), "rw");
			try {
				// Index files are rebuilt through CdfRebuilder and packages are decompressed block
				// by block; both files are closed in finally even if the job throws.
				if (pkg.isIndex) {
					new CdfRebuilder(pkg).rebuild(in, out);
				} else {
					new IffDecompressor(pkg).decompressBlocks(in, out);
				}
			} finally {
				in.close();
				out.close();
			}
		} else if (command.equals("export-obj") && n == 3) {
			new ObjModelWriter(pkg).writeObjModel(new File(args[2]), pkg.getModels());
		} else if (command.equals("export-2km") && n == 3) {
			new BinaryModelWriter(pkg).writeBinaryModel(new File(args[2]), pkg.getModels());
		} else if (command.equals("import-2km") && (n == 3 || n == 4 && args[3].equals("positions"))) {
			// A fourth argument "positions" passes mode 1 to the importer; three arguments pass 0.
			new ModelImporter(pkg).importModelData(new File(args[2]), pkg, n == 4 ? 1 : 0);
		} else if (command.equals("copy-model") && n == 5) {
			N2kPackageFile from = new N2kPackageFile(new File(args[3]));
			// The source package is passed twice; args[4] picks the source model and args[2] the
			// target slot. A non-numeric index throws NumberFormatException, which main does not
			// catch.
			new ModelPartCopier(pkg).copyModelPart(from, from, Integer.parseInt(args[4]),
					pkg.getModels()[Integer.parseInt(args[2])]);
		} else {
			return false;
		}
		return true;
	}

	private static void list(N2kPackageFile pkg) {
		// A compressed package stops after the notice, while a compressed index file still lists
		// its data files.
		if (pkg.isCompressed) {
			System.out.println(pkg.file.getPath() + " is compressed: run decompress first");
			if (!pkg.isIndex) {
				return;
			}
		}
		for (int i = 0; i < pkg.fileNum; i++) {
			IffDataFile dataFile = pkg.dataFiles[i];
			// id and type print as 8 hex digits, so a model's type shows as 4c444f4d.
			StringBuilder line = new StringBuilder(String.format("file %d: id %08x, type %08x", i, dataFile.id, dataFile.type));
			for (int k = 0; k < dataFile.partNum; k++) {
				line.append(String.format(", part %d at %d size %d", k, dataFile.offsets[k], dataFile.sizes[k]));
			}
			System.out.println(line);
		}
		for (int i = 0; i < pkg.modelParts.length; i++) {
			N2k3DModelPart part = pkg.modelParts[i];
			// Slots for non-model data files are null, and so is every slot of an index or
			// compressed file, so only parsed models print a line.
			if (part != null) {
				System.out.println(String.format("model %d: %d vertices, %d indices, %d children", i,
						part.vertexCount, part.faceCount, part.childCount));
			}
		}
	}
}
