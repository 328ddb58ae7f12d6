/*
 * Computes a SHA-256 fingerprint of an NBT compound by serializing it into a stream whose bytes
 * feed only the digest. The method of sets up the stream, and append walks the tag tree
 * recursively, writing each tag's type byte followed by its content. Compound keys are sorted so
 * that equal contents hash the same whatever their insertion order, and counts come before
 * elements so nested structures stay unambiguous.
 */
package mekanism.cloudworks.common.service;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLongArray;
import net.minecraft.nbt.NBTTagString;

final class CloudworksNbtFingerprint
{
    static byte[] of(NBTTagCompound tag)
    {
        try
        {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            // The anonymous OutputStream discards every write, so the serialized bytes are never
            // kept in memory and only update the digest.
            java.io.DataOutputStream output = new java.io.DataOutputStream(
                    new java.security.DigestOutputStream(new java.io.OutputStream()
                    {
                        public void write(int value)
                        {
                        }

                        public void write(byte[] bytes, int offset, int length)
                        {
                        }
                    }, digest));
            append(output, tag);
            return digest.digest();
        }
        catch (java.io.IOException | java.security.NoSuchAlgorithmException failure)
        {
            throw new IllegalStateException("cloudworks.error.storage", failure);
        }
    }

    private static void append(java.io.DataOutputStream output, NBTBase value) throws java.io.IOException
    {
        // Writing the type byte first keeps tags of different types with similar content from
        // hashing alike.
        output.writeByte(value.func_74732_a());
        if (value instanceof NBTTagCompound)
        {
            NBTTagCompound compound = (NBTTagCompound) value;
            java.util.ArrayList<String> keys = new java.util.ArrayList<>(compound.func_150296_c());
            // Sorting makes {b:1,a:2} and {a:2,b:1} both write "a" first and yield the same
            // digest.
            java.util.Collections.sort(keys);
            output.writeInt(keys.size());
            for (String key : keys)
            {
                // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535
                // bytes, which of rethrows as IllegalStateException.
                output.writeUTF(key);
                append(output, compound.func_74781_a(key));
            }
        }
        else if (value instanceof NBTTagList)
        {
            NBTTagList list = (NBTTagList) value;
            output.writeInt(list.func_74745_c());
            for (int index = 0; index < list.func_74745_c(); index++)
            {
                append(output, list.func_179238_g(index));
            }
        }
        else if (value instanceof NBTTagString)
        {
            output.writeUTF(((NBTTagString) value).func_150285_a_());
        }
        else if (value instanceof NBTTagByteArray)
        {
            byte[] bytes = ((NBTTagByteArray) value).func_150292_c();
            output.writeInt(bytes.length);
            output.write(bytes);
        }
        else if (value instanceof NBTTagIntArray)
        {
            int[] values = ((NBTTagIntArray) value).func_150302_c();
            output.writeInt(values.length);
            for (int number : values)
            {
                output.writeInt(number);
            }
        }
        else if (value instanceof NBTTagLongArray)
        {
            // Long arrays are wrapped in a compound under key "v" and written through
            // CompressedStreamTools instead of element by element.
            NBTTagCompound array = new NBTTagCompound();
            array.func_74782_a("v", value);
            CompressedStreamTools.func_74800_a(array, output);
        }
        else if (value instanceof NBTPrimitive)
        {
            NBTPrimitive number = (NBTPrimitive) value;
            // Type codes 5 and 6 go through writeFloat and writeDouble, and every other primitive
            // is widened to a long, so a byte 1 and an int 1 differ only by their type byte.
            if (value.func_74732_a() == 5)
            {
                output.writeFloat(number.func_150288_h());
            }
            else if (value.func_74732_a() == 6)
            {
                output.writeDouble(number.func_150286_g());
            }
            else
            {
                output.writeLong(number.func_150291_c());
            }
        }
        else
        {
            // of catches only IOException and NoSuchAlgorithmException, so this exception reaches
            // its caller unwrapped.
            throw new IllegalArgumentException("Unsupported NBT fingerprint type");
        }
    }

}
