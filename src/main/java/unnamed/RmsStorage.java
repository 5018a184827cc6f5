/*
 * Persists favourites, file classes, reading positions, bookmarks and one system configuration,
 * each kind in its own RMS record store. Every method is static and synchronized, so calls
 * serialize on the class lock. Each opens its store, works through it and closes it before
 * returning normally. Most methods select records with a RecordFilter built from their argument
 * and convert records with the value objects' toBytes and readFrom or fromBytes. Exceptions are
 * printed and rethrown as StorageException, except that a full store when adding an xeb bookmark
 * gives StorageException("full") without a trace.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * RMS信息存储
 *
 */
public final class RmsStorage {
    // 添加收藏
    public synchronized static void addFavor(BookRecord recod) throws StorageException {
        // Creates the store on first use and appends without looking for an existing entry, so
        // adding the same book twice stores two records.
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFavorList", true);
            byte[] data = recod.toBytes();
            nRecordStore.addRecord(data, 0, data.length);
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 删除收藏
    public synchronized static void removeFavor(BookRecord record) throws StorageException {
        try {
            // Opened without create, so a missing store surfaces as StorageException instead of
            // doing nothing.
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFavorList", false);
            // With keepUpdated false the enumeration's ids are fixed when it is built, so deleting
            // them during the walk does not disturb it.
            RecordEnumeration it = nRecordStore.enumerateRecords(new KeyRecordFilter(record), null, false);
            while (it.hasNextElement()) {
                nRecordStore.deleteRecord(it.nextRecordId());
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 替换收藏
    public synchronized static void replaceFavor(BookRecord record) throws StorageException {
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFavorList", false);
            // Every record the key filter accepts is deleted before the new bytes are appended, so
            // the new record takes the place of the old ones; with no match this acts as an add,
            // but the store must already exist.
            RecordEnumeration it = nRecordStore.enumerateRecords(new KeyRecordFilter(record), null, false);
            while (it.hasNextElement()) {
                nRecordStore.deleteRecord(it.nextRecordId());
            }
            nRecordStore.addRecord(record.toBytes(), 0, record.toBytes().length);
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 加载收藏夹列表，返回BookRecord列表
    public synchronized static ObjectList loadFavors() throws StorageException {
        try {
            ObjectList list = new ObjectList();
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFavorList", false);
            // No comparator is given, so the list follows the enumeration's own order, which the
            // platform does not define as insertion order.
            RecordEnumeration it = nRecordStore.enumerateRecords(null, null, false);
            while (it.hasNextElement()) {
                byte[] b = it.nextRecord();
                BookRecord bookRecord = new BookRecord();
                bookRecord.fromBytes(b);
                list.add(bookRecord);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 加载指定类型的收藏列表
    public synchronized static ObjectList loadFavorsByType(int type) throws StorageException {
        try {
            ObjectList list = new ObjectList();
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFavorList", false);
            // Like loadFavors but keeps only records the TypeRecordFilter accepts; a missing store
            // fails rather than returning an empty list.
            RecordEnumeration it = nRecordStore.enumerateRecords(new TypeRecordFilter(type), null, false);
            while (it.hasNextElement()) {
                byte[] b = it.nextRecord();
                BookRecord bookRecord = new BookRecord();
                bookRecord.fromBytes(b);
                list.add(bookRecord);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 保存文件分类列表
    public synchronized static void saveFileClasses(ObjectList list) throws StorageException {
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFileClasses", true);
            // Existing records are not cleared, so each call appends the whole list again; an
            // element that is not a KeyName fails the cast after earlier rows were already
            // written.
            for (int i = 0; i < list.size; i++) {
                KeyName row = (KeyName) list.get(i);
                nRecordStore.addRecord(row.toBytes(), 0, row.toBytes().length);
            }
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 加载文件分类列表
    public synchronized static ObjectList loadFileClasses() throws StorageException {
        try {
            ObjectList list = new ObjectList();
            // Opened without create: before the first saveFileClasses this throws StorageException
            // instead of returning an empty list.
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsFileClasses", false);
            RecordEnumeration it = nRecordStore.enumerateRecords(null, null, false);
            while (it.hasNextElement()) {
                byte[] b = it.nextRecord();
                KeyName row = new KeyName();
                row.readFrom(b);
                list.add(row);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 加载Xeb文件阅读位置
    public synchronized static TxtRecord loadXebPosition(String path) throws StorageException {
        try {
            TxtRecord p = new TxtRecord();
            // Created if missing, so an absent store reads as no saved position.
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebReadPosition", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordNameFilter(path), null, false);
            // No match returns null; with several matches each readFrom overwrites p, leaving the
            // last enumerated record.
            if (it.numRecords() <= 0) {
                it.destroy();
                nRecordStore.closeRecordStore();
                return null;
            } else {
                while (it.hasNextElement()) {
                    byte[] b = it.nextRecord();
                    p.readFrom(b);
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 删除Xeb文件阅读位置
    public synchronized static void deleteXebPosition(String path) throws StorageException {
        try {
            // Deletes every record RecordNameFilter matches for path; finding none is not an
            // error.
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebReadPosition", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordNameFilter(path), null, false);
            if (it.numRecords() > 0) {
                while (it.hasNextElement()) {
                    nRecordStore.deleteRecord(it.nextRecordId());
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 保存Xeb文件阅读位置
    public synchronized static void saveXebPosition(TxtRecord record) throws StorageException {
        try {
            byte[] data = record.toBytes();
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebReadPosition", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordNameFilter(record.path), null, false);
            // Only the first matching record is overwritten in place, keeping its record id; any
            // further matches stay. With no match the position is appended.
            if (it.numRecords() > 0) {
                if (it.hasNextElement()) {
                   nRecordStore.setRecord(it.nextRecordId(), data, 0, data.length);
                }
            } else {
                nRecordStore.addRecord(data, 0, data.length);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 读取文本阅读位置
    public synchronized static TxtReadPosition loadTxtPosition(String path) throws StorageException {
        try {
            TxtReadPosition p = new TxtReadPosition();
            // Same null-or-last-match rule as loadXebPosition, but with a separate store and
            // NameRecordFilter.
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsTxtReadPostion", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new NameRecordFilter(path), null, false);
            if (it.numRecords() <= 0) {
                it.destroy();
                nRecordStore.closeRecordStore();
                return null;
            } else {
                while (it.hasNextElement()) {
                    byte[] b = it.nextRecord();
                    p.readFrom(b);
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 保存文本阅读位置
    public synchronized static void saveTxtPosition(TxtReadPosition position) throws StorageException {
        try {
            byte[] data = position.toBytes();
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsTxtReadPostion", true);
            // Update keyed by position.path: overwrite the first match, else append.
            RecordEnumeration it = nRecordStore.enumerateRecords(new NameRecordFilter(position.path), null, false);
            if (it.numRecords() > 0) {
                if (it.hasNextElement()) {
                   nRecordStore.setRecord(it.nextRecordId(), data, 0, data.length);
                }
            } else {
                nRecordStore.addRecord(data, 0, data.length);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 添加xeb书签
    public synchronized static boolean addXebBookmark(TxtRecord record) throws StorageException {
        try {
            byte[] data = record.toBytes();
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebBookmark", true);
            // When TxtRecordFilter already accepts a stored record nothing is written and false is
            // returned; true means the bookmark was appended.
            RecordEnumeration it = nRecordStore.enumerateRecords(new TxtRecordFilter(record), null, false);
            if (it.numRecords() > 0) {
                it.destroy();
                nRecordStore.closeRecordStore();
                return false;
            } else {
                nRecordStore.addRecord(data, 0, data.length);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return true;
        } catch (RecordStoreFullException e) {
            throw new StorageException("full");
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 删除书签
    public synchronized static void removeXebBookmark(TxtRecord record) throws StorageException {
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebBookmark", true);
            // Removes the records TxtRecordFilter accepts for this bookmark, whereas
            // deleteXebBookmarks removes everything matching a path.
            RecordEnumeration it = nRecordStore.enumerateRecords(new TxtRecordFilter(record), null, false);
            if (it.numRecords() > 0) {
                while (it.hasNextElement()) {
                    nRecordStore.deleteRecord(it.nextRecordId());
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 加载Xeb书签
    public synchronized static ObjectList loadXebBookmarks(String path) throws StorageException {
        ObjectList list = new ObjectList();
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebBookmark", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordNameFilter(path), null, false);
            // No bookmarks returns null, not an empty list, so callers must check for null.
            if (it.numRecords() <= 0) {
                it.destroy();
                nRecordStore.closeRecordStore();
                return null;
            } else {
                while (it.hasNextElement()) {
                    byte[] b = it.nextRecord();
                    TxtRecord r = new TxtRecord();
                    r.readFrom(b);
                    list.add(r);
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
        return list;
    }
    // 按路径删除Xeb书签
    public synchronized static void deleteXebBookmarks(String path) throws StorageException {
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsXebBookmark", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordNameFilter(path), null, false);
            if (it.numRecords() > 0) {
                while (it.hasNextElement()) {
                    nRecordStore.deleteRecord(it.nextRecordId());
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 添加txt书签
    public synchronized static boolean addTxtBookmark(TxtReadPosition p) throws StorageException {
        try {
            byte[] data = p.toBytes();
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsTxtBookmark", true);
            // Duplicate check uses RecordMatcher; unlike addXebBookmark, a full store here gives
            // the plain StorageException.
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordMatcher(p), null, false);
            if (it.numRecords() > 0) {
                it.destroy();
                nRecordStore.closeRecordStore();
                return false;
            } else {
                nRecordStore.addRecord(data, 0, data.length);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 删除txt书签
    public synchronized static void removeTxtBookmark(TxtReadPosition p) throws StorageException {
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsTxtBookmark", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new RecordMatcher(p), null, false);
            if (it.numRecords() > 0) {
                while (it.hasNextElement()) {
                    nRecordStore.deleteRecord(it.nextRecordId());
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 加载txt书签
    public synchronized static ObjectList loadTxtBookmarks(String path) throws StorageException {
        ObjectList list = new ObjectList();
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsTxtBookmark", true);
            // Null when nothing matches path; otherwise one TxtReadPosition per record in
            // enumeration order.
            RecordEnumeration it = nRecordStore.enumerateRecords(new NameRecordFilter(path), null, false);
            if (it.numRecords() <= 0) {
                it.destroy();
                nRecordStore.closeRecordStore();
                return null;
            } else {
                while (it.hasNextElement()) {
                    byte[] b = it.nextRecord();
                    TxtReadPosition r = new TxtReadPosition();
                    r.readFrom(b);
                    list.add(r);
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
        return list;
    }
    // 按路径删除txt书签
    public synchronized static void deleteTxtBookmarks(String path) throws StorageException {
        try {
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsTxtBookmark", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(new NameRecordFilter(path), null, false);
            if (it.numRecords() > 0) {
                while (it.hasNextElement()) {
                    nRecordStore.deleteRecord(it.nextRecordId());
                }
            }
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }
    // 保存系统配置
    public synchronized static void saveSystemConfig(UserConfig config) throws StorageException {
        try {
            //注意: 系统配置只存在一份
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsSystemConfig", true);
            // Deleting every record first leaves exactly one record after a successful save, which
            // loadSystemConfig relies on by reading only the first id.
            RecordEnumeration it = nRecordStore.enumerateRecords(null, null, false);
            while (it.hasNextElement()) {
                nRecordStore.deleteRecord(it.nextRecordId());
            }
            byte[] data = config.toBytes();
            nRecordStore.addRecord(data, 0, data.length);
            it.destroy();
            nRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }

    // 加载系统配置
    public synchronized static UserConfig loadSystemConfig() throws StorageException {
        try {
            UserConfig config;
            RecordStore nRecordStore = RecordStore.openRecordStore("RmsSystemConfig", true);
            RecordEnumeration it = nRecordStore.enumerateRecords(null, null, false);
            // An empty or newly created store yields null rather than a default UserConfig.
            if (!it.hasNextElement()) {
                config = null;
            } else {
                int recordId = it.nextRecordId();
                byte[] b = nRecordStore.getRecord(recordId);
                config = new UserConfig();
                config.fromBytes(b);
            }
            it.destroy();
            nRecordStore.closeRecordStore();
            return config;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }

}
