package shaded.com.k2view.fabric.common.io.basic;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoCommand;
import shaded.com.k2view.fabric.common.io.IoSession;

public class LocalFileSystem extends AbstractFileSystem {
    private final String root;

    public LocalFileSystem(String url) {
        root = url.substring("file://".length());
    }

    private Path path(String p) {
        Path base = Paths.get(root).toAbsolutePath().normalize();
        // Normalizing before the check removes ".." segments. With root "/data", p "../etc"
        // resolves to "/etc" and is rejected. Path.startsWith compares whole name elements, so
        // "/data2" does not count as inside "/data".
        Path resolved = Paths.get(root, p).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside of the file system root: " + p);
        }
        return resolved;
    }

    @Override
    protected IoCommand.Result ls(String dir, String glob) throws IOException {
        FileSystem fs = FileSystems.getDefault();
        PathMatcher filter = fs.getPathMatcher("glob:" + glob);
        try (Stream<Path> list = Files.list(path(dir))) {
            // The glob is matched against the bare file name only, and Files.list does not descend
            // into subdirectories.
            List<Object[]> files = list.filter(f -> filter.matches(f.getFileName())).map(this::fileRow).collect(Collectors.toList());
            return new IoSimpleResultSet(new String[]{"name", "size"}, new Type[]{String.class, Long.class}, files);
        }
    }

    private Object[] fileRow(Path f) {
        // Files.size throws a checked IOException, which a stream map step cannot throw, so the
        // call goes through Util.rte.
        return Util.<Object[]>rte(() -> new Object[]{f.getFileName().toString(), Files.size(f)});
    }


    @Override
    protected IoCommand.Result rm(String f) throws IOException {
        Files.delete(path(f));
        return IoSimpleResultSet.ONE_ROW_AFFECTED;
    }

    @Override
    protected IoCommand.Result mv(String from, String to) throws IOException {
        // An existing target is overwritten, and the result is still one affected row.
        Files.move(path(from), path(to), StandardCopyOption.REPLACE_EXISTING);
        return IoSimpleResultSet.ONE_ROW_AFFECTED;
    }

    @Override
    protected IoCommand.Result cp(String from, String to) throws IOException {
        Files.copy(path(from), path(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return IoSimpleResultSet.ONE_ROW_AFFECTED;
    }

    @Override
    protected IoCommand.Result md(String f) throws IOException {
        try {
            // Returns 0 when the name already exists, whether as a directory or a file; a missing
            // parent directory throws instead.
            Files.createDirectory(path(f));
            return IoSimpleResultSet.ONE_ROW_AFFECTED;
        } catch (FileAlreadyExistsException e) {
            return IoSimpleResultSet.ZERO_ROWS_AFFECTED;
        }
    }

    @Override
    public IoSession.IoSessionCompartment compartment() {
        return IoSession.IoSessionCompartment.SHARED;
    }

    @Override
    public InputStream inputStream(String file) throws Exception {
        return new FileInputStream(path(file).toFile());
    }

    @Override
    public OutputStream outputStream(String file, boolean append) throws Exception {
        return new FileOutputStream(path(file).toFile(), append);
    }
}
