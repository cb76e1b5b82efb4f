/*
 * Static helpers for local file work: copying files and directory trees, moving, recursive
 * deletion, building directory chains, and writing or reading text files. The three-argument copy
 * checks its arguments and then hands off to copyDir or copyFile. copyDir calls copy again for
 * each filtered child, so a tree is walked depth-first. dirCopy and move use mkdir to build the
 * destination chain, which creates missing ancestors from the top down. No state is shared, and
 * each method works only on its arguments and the file system.
 */
package kr.co.zalvevik.eversafe.wrapping.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File Util Class
 *
 */
public class FileUtils {

    /**
     * Pattern for String.format that joins a parent and a child with the platform separator; for
     * example "out" and "a.txt" give "out/a.txt" on Unix-like systems and "out\a.txt" on Windows.
     */
    public final static String FMT_NEWFILE_NAME = "%s" + File.separator + "%s";

    /**
     * 파일 추가 및 디렉토리 복사 ( sorce 복사시 자신의 이름이 포함된 디렉토리를 생성하여 복사 )
     *
     * @param src 원본 파일
     * @param dst 대상
     * @param fileFilter 필터
     * @throws IOException
     */
    public static void copy(File src, File dst, FileFilter fileFilter) throws IOException
    {
        if(src == null || !src.exists()){
            throw new IOException("copy source file not exist ...");
        }

        if(!src.canRead()){
            throw new IOException("copy source file cat not read : " + src.getAbsolutePath());
        }

        if(dst == null){
            throw new IOException("copy dst file null ...");
        }

        // A directory source is copied as a subfolder named after itself inside dst. A file source
        // is placed inside dst when dst is a directory, and written at dst otherwise.
        if (src.isDirectory())
        {
            copyDir(src,dst, fileFilter);
        }
        else
        {
            copyFile(src, dst, fileFilter);
        }
    }

    /**
     * 파일 추가
     *
     * @param src 원본 파일
     * @param dst 대상
     * @throws IOException
     */
    public static void copy(File src, File dst) throws IOException
    {
        if(src == null || !src.exists()){
            throw new IOException("copy source file not exist ...");
        }

        if(!src.canRead()){
            throw new IOException("copy source file cat not read : " + src.getAbsolutePath());
        }

        if(dst == null){
            throw new IOException("copy dst file null ...");
        }
        // Copies raw bytes in 10 KB chunks with no filter or directory handling; opening the
        // output stream creates dst or truncates it, so dst must be a file path.
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            int len = 0;
            byte[] buffer = new byte[10240];
            // The last read may return fewer bytes than the buffer holds, so only len bytes are
            // written each time; -1 marks end of stream.
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        }
    }

    /**
     * Copies the children of src straight into dst without adding a folder named after src; for
     * example src "a" holding "x.txt" with dst "b" gives "b/x.txt", not "b/a/x.txt".
     */
    public static void dirCopy(File src, File dst, FileFilter fileFilter) throws IOException
    {
        if(src == null || !src.exists()){
            throw new IOException("copy source file not exist ...");
        }

        if(!src.canRead()){
            throw new IOException("copy source file cat not read : " + src.getAbsolutePath());
        }

        if(dst == null){
            throw new IOException("copy dst file null ...");
        }

        if(!src.isDirectory()){
            throw new IOException("not dir ...");
        }

        mkdir(dst);
        // The same filter is passed down through copy, so it applies at every depth of the tree.
        for(File file: src.listFiles(fileFilter)){
            copy(file,dst, fileFilter);
        }

    }

    private static void copyFile(File src, File dst, FileFilter fileFilter) throws IOException {
        try{
            // When dst is an existing directory the file keeps its own name inside it; otherwise
            // dst is the target file path itself.
            if(dst.isDirectory()){
                dst = new File(dst, src.getName());
            }

            // Files.copy without options fails if the target already exists, so an existing
            // regular file is removed first.
            if(dst.exists() && dst.isFile()){
                dst.delete();
            }
            java.nio.file.Files.copy(src.toPath(), dst.toPath());
        }catch (IOException e){
            // The rethrown exception names both files and keeps the original as its cause.
            throw new IOException("file copy error : " + src.getName() + " , " + dst.getName(), e);
        }
    }

    private static void copyDir(File src, File dst, FileFilter fileFilter) throws IOException {
        // Only one level is created here, so dst's parent must already exist or mkdir returns
        // false and the copy stops.
        if(!dst.exists())
        {
            boolean result = dst.mkdir();
            if(!result){
                throw new IOException("dst dir make fail : " + dst.getAbsolutePath());
            }
        }

        if(!dst.isDirectory()){
            throw new IOException("dst is not dir : " + dst.getAbsolutePath());
        }

        // If a folder with this name already exists it is reused, and files in it with matching
        // names are replaced by copyFile.
        File newDir = new File(dst, src.getName());
        newDir.mkdir();

        for(File file: src.listFiles(fileFilter)){
            copy(file,newDir, fileFilter);
        }
    }

    /**
     * 디렉토리 및 파일 삭제
     *
     * @param file 삭제 대상 파일 또는 디렉토리
     * @throws IOException
     */
    public static void delete(File file) throws IOException
    {
        // A path that does not exist returns quietly, so deleting the same path twice is not an
        // error.
        if(file != null && !file.exists()){
            return;
        }

        // Children are removed first because File.delete only removes an empty directory.
        if(file.isDirectory())
        {
            for(File f: file.listFiles())
            {
                delete(f);
            }
        }

        // If a deletion fails partway through, children already deleted stay gone.
        boolean result = file.delete();
        if(!result){
            throw new IOException("delete fail : " + file.getAbsolutePath());
        }
    }

    /**
     * If dst is an existing directory, src moves inside it under its own name; otherwise dst is
     * the new path, and an existing target is replaced.
     */
    public static void move(File src, File dst) throws IOException {
        if(src == null || !src.exists()){
            throw new IOException("move source file not exist ...");
        }

        if(!src.canRead()){
            throw new IOException("move source file cat not read : " + src.getAbsolutePath());
        }

        if(dst == null){
            throw new IOException("move dst file null ...");
        }

        try{
            if(dst.exists() && dst.isDirectory()){
                dst = new File(dst, src.getName());
            }
            // The parent chain is created first so that Files.move does not fail on missing
            // folders.
            mkdir(dst.getAbsoluteFile().getParentFile());
            java.nio.file.Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch (IOException e){
            throw new IOException("file move fail", e);
        }
    }

    /**
     * Works from the top down: for a missing "a/b/c" it builds a, then a/b, then a/b/c. An
     * existing directory is accepted, but an existing file with the same name throws.
     */
    public static void mkdir(File file) throws IOException {

        if(!file.exists()){
            if(file.getParent() != null){
                mkdir(file.getParentFile());
            }
            // The first mkdir that returns false stops the chain with an exception naming that
            // path.
            boolean result = file.mkdir();
            if(!result){
                throw new IOException("디렉토리 생성 권한 없음 : " + file.getAbsolutePath());
            }
        }else{
            if(!file.isDirectory()){
                throw new IOException("해당 디랙토리와 동일한 이름의 파일 존재: " + file.getAbsolutePath());
            }
        }

    }

    /**
     * Encodes the text with the platform default charset and replaces any existing content. Any
     * exception, including one from a null string, is rethrown as an IOException naming the file.
     */
    public static void writeNewFile(File file, String metaData) throws IOException
    {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(metaData.getBytes());
        }catch (Exception e){
            throw new IOException("파일 생성 오류 : " + file.getAbsolutePath(), e);
        }
    }

    public static void makeFile(File file, String data) throws IOException
    {
        // A null file, or null or empty data, makes this a no-op, so no empty file is ever
        // created.
        if(file == null || (data == null || data.isEmpty())) {
            return;
        }

        // Missing parent directories are created first so that FileWriter can open the file.
        if(!file.getAbsoluteFile().getParentFile().exists()){
            mkdir(file.getAbsoluteFile().getParentFile());
        }
        try (FileWriter fw = new FileWriter(file)){
            fw.write(data);
            fw.flush();
        }
    }

    /**
     * Reads the whole file as text in the default charset, 1024 chars at a time. A missing path
     * throws a plain Exception, and read errors pass through unchanged.
     */
    public static String readString(String userfilePath) throws Exception {
        File readFile = new File(userfilePath);
        if(readFile == null || !readFile.exists()){
            throw new Exception("file not exists : " + userfilePath);
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader dis = new BufferedReader(new FileReader(readFile))) {
            char[] buffer = new char[1024];
            int len=0;
            while((len = dis.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
        } catch(FileNotFoundException e) {
            throw e;
        } catch(IOException e) {
            throw e;
        }
        return sb.toString();
    }
}
