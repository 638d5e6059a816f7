/*
 * Stand-in for the camera and its native PTP-IP SDK, which no registry serves: the camera's card
 * (see camera.h). Sizes and dates come from the files, pixel sizes from each JPEG's SOF marker,
 * orientation and thumbnail from its EXIF block.
 */
#include "camera.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

/* A JPEG without an EXIF thumbnail stands for its own thumbnail up to this size. */
#define WHOLE_THUMB_MAX (4 * 1024 * 1024)

static unsigned get16(const unsigned char *p, int le) { return le ? p[0] | p[1] << 8 : p[0] << 8 | p[1]; }
static unsigned long get32(const unsigned char *p, int le) {
    return le ? (unsigned long) p[0] | p[1] << 8 | p[2] << 16 | (unsigned long) p[3] << 24
              : (unsigned long) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* Walks the markers of the JPEG at the stream's position: SOF gives the pixel size; APP1 "Exif"
 * gives the orientation and the thumbnail's place in the file (when thumb_off is not NULL).
 * Returns 0 once SOF is seen. */
static int jpeg_parse(FILE *f, int *width, int *height, int *orientation,
                      long *thumb_off, int *thumb_len) {
    int c1 = fgetc(f), c2 = fgetc(f);
    if (c1 != 0xFF || c2 != 0xD8) return -1;
    for (;;) {
        int c = fgetc(f);
        if (c == EOF) return -1;
        if (c != 0xFF) continue;
        int m;
        while ((m = fgetc(f)) == 0xFF) {}
        if (m == EOF) return -1;
        if (m == 0x00 || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) continue;
        int hi = fgetc(f), lo = fgetc(f);
        if (lo == EOF) return -1;
        int len = hi << 8 | lo;
        if (len < 2) return -1;
        long seg = ftell(f);
        if (m == 0xDA || m == 0xD9) return -1;
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            unsigned char s[5];
            if (fread(s, 1, 5, f) != 5) return -1;
            *height = s[1] << 8 | s[2];
            *width = s[3] << 8 | s[4];
            return 0;
        }
        if (m == 0xE1 && thumb_off && len > 16) {
            unsigned char *d = malloc(len - 2);
            if (d && fread(d, 1, len - 2, f) == (size_t) len - 2 && memcmp(d, "Exif\0\0", 6) == 0) {
                const unsigned char *t = d + 6;
                long n = len - 2 - 6;
                int le = t[0] == 'I';
                unsigned long ifd = get32(t + 4, le);
                for (int k = 0; k < 2 && ifd > 0 && (long) ifd + 2 <= n; k++) {
                    unsigned cnt = get16(t + ifd, le);
                    unsigned long toff = 0, tlen = 0;
                    for (unsigned e = 0; e < cnt && (long) (ifd + 2 + e * 12 + 12) <= n; e++) {
                        const unsigned char *en = t + ifd + 2 + e * 12;
                        unsigned tag = get16(en, le);
                        if (k == 0 && tag == 0x0112) *orientation = (int) get16(en + 8, le);
                        if (k == 1 && tag == 0x0201) toff = get32(en + 8, le);
                        if (k == 1 && tag == 0x0202) tlen = get32(en + 8, le);
                    }
                    if (k == 1 && toff > 0 && tlen > 4 && (long) (toff + tlen) <= n && t[toff] == 0xFF && t[toff + 1] == 0xD8) {
                        *thumb_off = seg + 6 + (long) toff;
                        *thumb_len = (int) tlen;
                    }
                    long next = (long) ifd + 2 + (long) cnt * 12;
                    ifd = next + 4 <= n ? get32(t + next, le) : 0;
                }
            }
            free(d);
        }
        if (fseek(f, seg + len - 2, SEEK_SET) != 0) return -1;
    }
}

static int by_name(const void *a, const void *b) {
    return strcmp(((const struct image *) a)->name, ((const struct image *) b)->name);
}

static int kind_of(const char *name) {
    const char *dot = strrchr(name, '.');
    if (!dot) return -1;
    if (!strcasecmp(dot, ".jpg") || !strcasecmp(dot, ".jpeg")) return KIND_JPEG;
    if (!strcasecmp(dot, ".mov")) return KIND_MOV;
    if (!strcasecmp(dot, ".mp4")) return KIND_MP4;
    return -1;
}

void card_path(const struct card *card, const char *name, char *path, int size) {
    snprintf(path, size, "%s/%s", card->dir, name);
}

int card_scan(const char *dir, struct card *card) {
    card_free(card);
    snprintf(card->dir, sizeof card->dir, "%s", dir ? dir : "");
    DIR *d = dir ? opendir(dir) : NULL;
    if (!d) return -1;
    int cap = 0;
    struct dirent *e;
    while ((e = readdir(d))) {
        int kind = kind_of(e->d_name);
        char path[4400];
        struct stat st;
        if (kind < 0 || strlen(e->d_name) >= sizeof card->images[0].name) continue;
        card_path(card, e->d_name, path, sizeof path);
        if (stat(path, &st) < 0 || !S_ISREG(st.st_mode)) continue;
        if (card->count == cap) {
            cap = cap ? cap * 2 : 16;
            card->images = realloc(card->images, cap * sizeof *card->images);
        }
        struct image *im = &card->images[card->count++];
        memset(im, 0, sizeof *im);
        snprintf(im->name, sizeof im->name, "%s", e->d_name);
        im->size = st.st_size;
        im->mtime = st.st_mtime;
        im->kind = kind;
        im->orientation = 1;
        im->thumb_off = -1;
        if (kind != KIND_JPEG) {
            im->valid = 1;
            continue;
        }
        FILE *f = fopen(path, "rb");
        if (!f) continue;
        im->valid = jpeg_parse(f, &im->width, &im->height, &im->orientation, &im->thumb_off, &im->thumb_len) == 0;
        if (im->thumb_off >= 0) {
            /* the thumbnail's own pixel size */
            if (fseek(f, im->thumb_off, SEEK_SET) != 0
                || jpeg_parse(f, &im->thumb_width, &im->thumb_height, &(int){0}, NULL, NULL) != 0)
                im->thumb_off = -1;
        }
        fclose(f);
    }
    closedir(d);
    if (card->count) qsort(card->images, card->count, sizeof *card->images, by_name);
    return card->count;
}

void card_free(struct card *card) {
    free(card->images);
    card->images = NULL;
    card->count = 0;
}

int card_read(const struct card *card, int i, long long off, void *buf, int len) {
    char path[4400];
    if (i < 0 || i >= card->count) return -1;
    card_path(card, card->images[i].name, path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    int n = fseeko(f, off, SEEK_SET) == 0 ? (int) fread(buf, 1, len, f) : -1;
    fclose(f);
    return n;
}

int card_thumb(const struct card *card, int i, long *off, int *len, int *width, int *height) {
    if (i < 0 || i >= card->count) return -1;
    const struct image *im = &card->images[i];
    if (im->kind != KIND_JPEG || !im->valid) return -1;
    if (im->thumb_off >= 0) {
        *off = im->thumb_off;
        *len = im->thumb_len;
        *width = im->thumb_width;
        *height = im->thumb_height;
        return 0;
    }
    if (im->size > WHOLE_THUMB_MAX) return -1;
    *off = 0;
    *len = (int) im->size;
    *width = im->width;
    *height = im->height;
    return 0;
}
